/*
 * Pairs one old and one new method description, and a Gradle script configures each one through a
 * methodOld or methodNew block.
 */
package org.norretro.config

import org.gradle.api.Action
import org.gradle.util.ConfigureUtil

class MethodPair {

    /**
     * Created eagerly, so repeated methodOld blocks all change this one instance.
     */
    MethodOld methodOldExt = new MethodOld()

    MethodNew methodNewExt = new MethodNew()

    void methodOld(Action<MethodOld> action) {
        action.execute(methodOldExt)
    }

    /**
     * For a closure, ConfigureUtil runs it with methodOldExt as its delegate.
     */
    void methodOld(Closure c) {
        ConfigureUtil.configure(c, methodOldExt)
    }

    void methodNew(Action<MethodNew> action) {
        action.execute(methodNewExt)
    }

    void methodNew(Closure c) {
        ConfigureUtil.configure(c, methodNewExt)
    }
    @Override
    String toString() {
        final StringBuffer sb = new StringBuffer("MethodPair{")
        sb.append("methodOld=").append(methodOldExt)
        sb.append(", methodNew=").append(methodNewExt)
        sb.append('}')
        return sb.toString()
    }
}
