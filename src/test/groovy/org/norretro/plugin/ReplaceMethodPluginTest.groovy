/*
 * Applies the plugin to ProjectBuilder projects and checks three things: it registers its
 * transform under either Android plugin, it adds only its replaceConfig extension to a plain
 * project, and both the closure and the Action forms of that extension fill the transform's
 * listMethod.
 */
package org.norretro.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test
import org.objectweb.asm.Opcodes

class ReplaceMethodPluginTest {

    /**
     * Applies the given Android plugin, then this one; transformOf reads the transform back from
     * the android extension that the first one adds.
     */
    static Project android(String androidPlugin) {
        Project project = ProjectBuilder.builder().build()
        project.apply(plugin: androidPlugin)
        project.apply(plugin: 'org.norretro.replace-method')
        project
    }

    /**
     * Yields null when no transform of that class is registered, which makes the callers' asserts
     * fail.
     */
    static ReplaceMethodTransform transformOf(Project project) {
        project.android.transforms.find { it instanceof ReplaceMethodTransform }
    }

    @Test
    void registersTheTransformOnAnApplication() {
        assert transformOf(android('com.android.application'))
    }

    @Test
    void registersTheTransformOnALibrary() {
        assert transformOf(android('com.android.library'))
    }

    @Test
    void leavesAPlainProjectAlone() {
        Project project = ProjectBuilder.builder().build()
        project.apply(plugin: 'org.norretro.replace-method')
        assert project.extensions.findByName('android') == null
        assert project.extensions.findByName('replaceConfig')
    }

    @Test
    void closureDslFillsTheTransformsPairs() {
        Project project = android('com.android.application')
        project.replaceConfig {
            outerName 'log'
            pair {
                // No opcode is set for the old method, and the expected pair shows it taking
                // INVOKESTATIC; isInterface true carries through to both beans.
                methodOld { owner 'a/Old'; name 'f'; descriptor '()V'; isInterface true }
                methodNew { opcode 185; owner 'b/New'; name 'g'; descriptor '()V'; isInterface true }
            }
        }
        assert transformOf(project).listMethod == [new kotlin.Pair(
                new MethodBean(Opcodes.INVOKESTATIC, 'a/Old', 'f', '()V', true),
                new MethodBean(185, 'b/New', 'g', '()V', true))]
    }

    @Test
    void actionDslFillsTheTransformsPairs() {
        Project project = android('com.android.library')
        project.replaceConfig.pair({ pair ->
            pair.methodOld({ it.owner 'a/Old'; it.name 'f'; it.descriptor '(I)V' } as Action)
            // isInterface is left unset here, so both beans are expected with false.
            pair.methodNew({ it.opcode 182; it.owner 'b/New'; it.name 'g'; it.descriptor '(I)V' } as Action)
        } as Action)
        assert transformOf(project).listMethod == [new kotlin.Pair(
                new MethodBean(Opcodes.INVOKESTATIC, 'a/Old', 'f', '(I)V', false),
                new MethodBean(182, 'b/New', 'g', '(I)V', false))]
    }
}
