/*
 * Mod entry point. On construction it routes Wc3Log output into this mod's SLF4J logger, registers
 * entity types on the mod event bus, and registers the client config spec.
 */
package com.renveto;

import com.mojang.logging.LogUtils;
import com.renveto.client.MdxClientConfig;
import com.renveto.mdx.Wc3Log;
import com.renveto.registry.ModEntityTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(RenveTo.MODID)
public class RenveTo {
    public static final String MODID = "renveto";
    private static final Logger LOGGER = LogUtils.getLogger();

    public RenveTo(IEventBus modEventBus, ModContainer modContainer) {
        // Each Sink method forwards straight to the SLF4J logger method of the same level. The
        // error method passes the throwable along so its stack trace is logged.
        Wc3Log.setSink(new Wc3Log.Sink() {
            @Override
            public void info(String message) {
                LOGGER.info(message);
            }

            @Override
            public void warn(String message) {
                LOGGER.warn(message);
            }

            @Override
            public void error(String message, Throwable error) {
                LOGGER.error(message, error);
            }
        });
        ModEntityTypes.register(modEventBus);
        modContainer.registerConfig(ModConfig.Type.CLIENT, MdxClientConfig.SPEC);
    }
}
