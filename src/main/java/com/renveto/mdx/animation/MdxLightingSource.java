/*
 * An entity reports and sets whether light affects its model.
 */
package com.renveto.mdx.animation;

public interface MdxLightingSource {
    boolean isMdxAffectedByLight();

    void setMdxAffectedByLight(boolean affectedByLight);
}
