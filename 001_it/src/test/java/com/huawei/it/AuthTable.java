package com.huawei.it;

import java.util.Arrays;
import java.util.List;

/** The stand-in's table shared by the tests. */
final class AuthTable {
    static final List<String> LINES = Arrays.asList(
        "app app1 cred-1 app-pass owner1",
        "user alice alice-pass HUAWEI",
        "rule svc1 /orders alice,bob 10.1. 1000 2000");

    private AuthTable() {
    }
}
