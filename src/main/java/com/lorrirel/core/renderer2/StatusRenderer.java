/*
 * BasicRenderer registered under the key "status"; all other behaviour comes from BasicRenderer.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

public class StatusRenderer extends BasicRenderer {

    public StatusRenderer(SpiUtils spiUtils) {
        super(spiUtils);
    }

    @Override
    public String getKey() {
        return "status";
    }
}
