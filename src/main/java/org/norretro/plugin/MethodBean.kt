package org.norretro.plugin

import org.objectweb.asm.Opcodes

/**
 * @param opcode 方法指令操作码(方法类型)
 * (INVOKEVIRTUAL,INVOKEDYNAMIC,INVOKEINTERFACE,INVOKESPECIAL,INVOKESTATIC)
 * @param owner  所属类
 * @param name 方法名
 * @param descriptor 方法描述符
 * @param isInterface 所属类是不是Interface
 */
data class MethodBean(
    val opcode: Int = Opcodes.INVOKESTATIC,
    val owner: String,
    val name: String,
    val descriptor: String,
    val isInterface: Boolean = false
)
