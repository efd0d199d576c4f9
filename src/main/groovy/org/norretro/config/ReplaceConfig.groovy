/*
 * A top-level replacement rule, made of two strings and one MethodPair, set through nested blocks:
 * pair { methodOld {...} methodNew {...} }.
 */
package org.norretro.config

import org.gradle.api.Action
import org.gradle.util.ConfigureUtil

class ReplaceConfig {
    String outerName
    String msg
    /**
     * Only one pair per rule, so a second pair block edits this same object.
     */
    MethodPair pairExt = new MethodPair()

    void outerName(String outerName){
        this.outerName = outerName
    }

    void msg(String msg){
        this.msg = msg
    }

    void pair(Action<MethodPair> action) {
        action.execute(pairExt)
    }

    /**
     * Closure form of pair, for Groovy build scripts.
     */
    void pair(Closure c) {
        ConfigureUtil.configure(c, pairExt)
    }

    @Override
    String toString() {
        final StringBuffer sb = new StringBuffer("Config{")
        sb.append("outerName='").append(outerName).append('\'')
        sb.append(", msg='").append(msg).append('\'')
        sb.append(", pairExt=").append(pairExt)
        sb.append('}')
        return sb.toString()
    }
}
