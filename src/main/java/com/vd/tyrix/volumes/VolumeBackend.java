/*
 * Defines a source of volumes. Only listing is required; ejection and forced ejection are
 * unsupported by default and throw an IOException with a localized message.
 */
package com.vd.tyrix.volumes;

import com.vd.tyrix.i18n.I18n;

import java.io.IOException;
import java.util.List;

public interface VolumeBackend {
    List<VolumeDescriptor> listVolumes();

    default void eject(VolumeDescriptor volume) throws IOException {
        throw new IOException(I18n.tr("error.volume_eject_not_supported"));
    }

    default boolean forceEjectSupported(VolumeDescriptor volume) {
        return false;
    }

    default void forceEject(VolumeDescriptor volume) throws IOException {
        throw new IOException(I18n.tr("error.volume_force_eject_not_supported"));
    }
}
