/*
 * Checks end to end that the example build script, run through ReplaceMethodExample on one
 * compiled class directory, turns the Log.d call in a com.rkcloud class into a call to RkLog.d.
 */
package org.norretro.example

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.norretro.example.TestClasses.*

class ReplaceMethodExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void theExampleRewritesACallToTheOldMethod() {
        // Log and RkLog are stubs that let Main compile; only Main holds a call.
        File classes = compile(tmp.root, [
                'android/util/Log.java'  : 'package android.util; public class Log { public static int d(String t, String m) { return 0; } }',
                'com/rkcloud/RkLog.java' : 'package com.rkcloud; public class RkLog { public static int d(String t, String m) { return 0; } }',
                'com/rkcloud/Main.java'  : 'package com.rkcloud; class Main { void f() { android.util.Log.d("t", "m"); } }'])
        File script = new File(tmp.newFolder('module'), 'build.gradle')
        script.text = new File('example/build.gradle').text

        def output = ReplaceMethodExample.run(script, [classes], tmp.newFolder('out'))

        // calls() leaves out constructor calls, so a list of exactly one NEW_CALL means the old
        // call is gone.
        assert calls(new File(output.directoryInputs[0].file, 'com/rkcloud/Main.class').bytes) == [NEW_CALL]
    }
}
