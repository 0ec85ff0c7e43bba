/*
 * An entity reports and sets the scale factor of its model.
 */
package com.renveto.mdx.animation;

public interface MdxModelScaleSource {
    float getMdxModelScale();

    void setMdxModelScale(float scale);
}
