// Stand-in for Minecraft's device info: which graphics backend runs and its depth range.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName, boolean isZZeroToOne) {
}
