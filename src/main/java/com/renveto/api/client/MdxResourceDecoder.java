/*
 * Functional contract that decodes a resource bundle into an MdxRenderModel and may fail with
 * IOException.
 */
package com.renveto.api.client;

import com.renveto.mdx.model.MdxRenderModel;

import java.io.IOException;

@FunctionalInterface
public interface MdxResourceDecoder {
    MdxRenderModel decode(Wc3ModelResourceBundle resources) throws IOException;
}
