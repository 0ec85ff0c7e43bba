// Stand-in for the host's net.neoforged.api.distmarker.Dist (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
