/*
 * Keeps a machine secret in a field. Both the constructor and saveMachineSecret store null as "",
 * so loadMachineSecret never returns null.
 */
package com.vd.tyrix.license;

public final class InMemoryMachineIdentityStore implements MachineIdentityStore {
    private String secret;

    public InMemoryMachineIdentityStore() {
        this("");
    }

    public InMemoryMachineIdentityStore(String secret) {
        this.secret = secret == null ? "" : secret;
    }

    @Override
    public String loadMachineSecret() {
        return secret;
    }

    @Override
    public void saveMachineSecret(String secret) {
        this.secret = secret == null ? "" : secret;
    }
}
