/*
 * Swaps matching call instructions as a method's code streams through to the next visitor. A call
 * matches when its owner, name and descriptor all equal the old method's, and its opcode and
 * interface flag are not compared. On a match, all five values of the new method replace the
 * call's own.
 */
package org.norretro.plugin

import org.objectweb.asm.MethodVisitor

/**
 * @descriptation MethodVisitor 替换方法
 */
class MethodReplaceMethodVisitor(
    private val api: Int,
    private val methodVisitor: MethodVisitor,
    private val oldMethod: MethodBean,
    private val newMethod: MethodBean
) : MethodVisitor(api, methodVisitor) {

    override fun visitMethodInsn(
        opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean
    ) {
        if (oldMethod.owner == owner && oldMethod.name == name && oldMethod.descriptor == descriptor) {
            super.visitMethodInsn(
                newMethod.opcode,
                newMethod.owner,
                newMethod.name,
                newMethod.descriptor,
                newMethod.isInterface
            )
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
    }
}
