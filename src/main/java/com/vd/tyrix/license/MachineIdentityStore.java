/*
 * Reads and writes the per-machine secret as a plain string.
 */
package com.vd.tyrix.license;

public interface MachineIdentityStore {

  String loadMachineSecret();

  void saveMachineSecret(String machineSecret);
}
