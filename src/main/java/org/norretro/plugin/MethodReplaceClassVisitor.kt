/*
 * Rewrites every call instruction in a class that matches one old method into a call to a new
 * method. Each method with a body gets its downstream visitor wrapped in a
 * MethodReplaceMethodVisitor that carries the same old and new MethodBean.
 */
package org.norretro.plugin

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * @descriptation ClassVisitor 修改类里的方法
 */
class MethodReplaceClassVisitor(
    private val api: Int,
    classVisitor: ClassVisitor,
    private val oldMethod: MethodBean,
    private val newMethod: MethodBean
) :
    ClassVisitor(api, classVisitor) {

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // Obtained first so both branches forward to the next visitor in the chain; abstract and
        // native methods have no instructions to rewrite, so they get it unwrapped.
        val superMv = super.visitMethod(access, name, descriptor, signature, exceptions)
        // 抽象方法 或者 本地方法 （E.g native修饰的方法）
        val isAbstractOrNativeMethod =
            (access and Opcodes.ACC_ABSTRACT) != 0 || (access and Opcodes.ACC_NATIVE) != 0
        // 略过抽象方法 或者 本地方法 （E.g native修饰的方法）
        return if (isAbstractOrNativeMethod) {
            superMv
        } else MethodReplaceMethodVisitor(
            api, superMv, oldMethod, newMethod
        )
    }
}
