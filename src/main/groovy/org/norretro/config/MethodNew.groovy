/*
 * Holds the target call for a method-instruction rewrite, using the same five fields as an ASM
 * MethodInsnNode. A Gradle configuration closure fills these fields through the same-named
 * setters, and toString prints them for logging.
 */
package org.norretro.config

class MethodNew {

    //对应methodInsnNode 中的 opcode
    int opcode
    //对应methodInsnNode 中的 owner
    String owner
    //对应methodInsnNode 中的 name
    String name
    //对应methodInsnNode 中的 desc
    String descriptor
    //对应methodInsnNode 中的 itf
    boolean isInterface

    /**
     * A one-argument method named like the property lets a closure write opcode 184 with no equals
     * sign. Each of these setters only stores its value.
     */
    void opcode(int opcode) {
        this.opcode = opcode
    }

    void owner(String owner) {
        this.owner = owner
    }

    void name(String name) {
        this.name = name
    }

    void descriptor(String descriptor) {
        this.descriptor = descriptor
    }

    void isInterface(boolean isInterface) {
        this.isInterface = isInterface
    }
    @Override
    String toString() {
        // Only the string fields are quoted, so a null owner prints as owner='null'.
        final StringBuffer sb = new StringBuffer("MethodNew{")
        sb.append("opcode=").append(opcode)
        sb.append(", owner='").append(owner).append('\'')
        sb.append(", name='").append(name).append('\'')
        sb.append(", descriptor='").append(descriptor).append('\'')
        sb.append(", isInterface=").append(isInterface)
        sb.append('}')
        return sb.toString()
    }
}
