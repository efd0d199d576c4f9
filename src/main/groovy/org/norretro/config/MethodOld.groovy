/*
 * Describes the existing call to match, with the same owner, name, descriptor and interface fields
 * as MethodNew but no opcode. A configuration closure sets the values through the same-named
 * setters.
 */
package org.norretro.config

class MethodOld {

    //对应methodInsnNode 中的 owner
    String owner
    //对应methodInsnNode 中的 name
    String name
    //对应methodInsnNode 中的 desc
    String descriptor
    //对应methodInsnNode 中的 itf
    boolean isInterface

    /**
     * Same-named setters allow DSL lines such as owner 'a/B' inside a methodOld block, and a later
     * call overwrites an earlier one.
     */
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
        // Prints no opcode, since this class has none.
        final StringBuffer sb = new StringBuffer("MethodOld{")
        sb.append("owner='").append(owner).append('\'')
        sb.append(", name='").append(name).append('\'')
        sb.append(", descriptor='").append(descriptor).append('\'')
        sb.append(", isInterface=").append(isInterface)
        sb.append('}')
        return sb.toString()
    }
}
