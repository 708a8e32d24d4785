/*
 * Supplies this machine's identity hash and the request used for license activation.
 */
package com.vd.tyrix.license;

public interface MachineIdentityService {

  String machineIdHash();

  LicenseActivationRequest activationRequest();
}
