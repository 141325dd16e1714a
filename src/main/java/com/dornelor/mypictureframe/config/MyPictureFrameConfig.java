/*
 * Holds the mod's settings in static fields that start at built-in defaults and are replaced by
 * load(), which reads config/mypictureframe.properties. When the file is missing, load writes a
 * commented default file and resets every field to its default. When the file exists, load parses
 * each key with a fallback default and then appends any known key the file lacks. Getters only
 * return the current field values, so they report defaults until load has run. The same defaults
 * appear in the field initialisers, the missing-file branch, the getProperty fallbacks and the
 * known-key list, and they must be kept equal.
 */
package com.dornelor.mypictureframe.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MyPictureFrameConfig {
    /**
     * Relative path, resolved against the process's working directory.
     */
    private static final String FILE_NAME = "config/mypictureframe.properties";

    private static boolean enablePatreonMessage = true;
    private static boolean enableWhitelist = false;
    private static String allowedDomains = "";
    private static boolean requireOpOnly = false;
    /**
     * Measured in blocks; the renderer compares it squared against the camera distance.
     */
    private static int maxRenderDistance = 64;
    private static int maxFramesPerPlayer = 3;
    // Who may upload local images for the server to share.
    private static String localImagePermission = "op"; // all | op | none
    private static long maxLocalImageBytes = 8L * 1024 * 1024; // 8 MB per image
    private static long maxLocalImageQuotaBytes = 64L * 1024 * 1024; // 64 MB total per player

    public static void load() {
        File configFile = new File(FILE_NAME);
        Properties props = new Properties();

        // Missing-file branch: it writes the template and returns without reading the file back.
        if (!configFile.exists()) {
            // Create default config
            configFile.getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8))) {
                out.println("# Configuracion de My Picture Frame");
                out.println();
                out.println("# Mostrar mensaje de Patreon en el chat al ingresar (true/false)");
                out.println("enable_patreon_message=true");
                out.println();
                out.println("# Activar lista blanca de dominios para imagenes (true/false)");
                out.println("enable_whitelist=false");
                out.println();
                out.println("# Dominios permitidos separados por comas (ej. imgur.com,discordapp.com)");
                out.println("allowed_domains=");
                out.println();
                out.println("# Solo operadores pueden crear/editar marcos (true/false)");
                out.println("require_op_only=false");
                out.println();
                out.println("# Distancia de renderizado maxima de marcos (en bloques)");
                out.println("max_render_distance=64");
                out.println();
                out.println("# Limite maximo de marcos que un jugador normal puede colocar");
                out.println("max_frames_per_player=3");
                out.println();
                out.println("# Quien puede subir imagenes locales para que el servidor las comparta (all/op/none)");
                out.println("local_image_permission=op");
                out.println();
                out.println("# Tamano maximo por imagen local subida, en MB");
                out.println("max_local_image_mb=8");
                out.println();
                out.println("# Total maximo de MB que un mismo jugador puede tener almacenado en el servidor");
                out.println("max_local_image_quota_mb=64");
            } catch (IOException e) {
                // A write failure is only logged; the defaults below are still applied, so the mod
                // runs with them.
                System.err.println("[My Picture Frame] Error al guardar la configuracion por defecto: " + e.getMessage());
            }
            // Resetting is needed because the static fields keep values from any earlier load
            // call, for example if the file was deleted between two loads.
            enablePatreonMessage = true;
            enableWhitelist = false;
            allowedDomains = "";
            requireOpOnly = false;
            maxRenderDistance = 64;
            maxFramesPerPlayer = 3;
            localImagePermission = "op";
            maxLocalImageBytes = 8L * 1024 * 1024;
            maxLocalImageQuotaBytes = 64L * 1024 * 1024;
            return;
        }

        try (FileInputStream in = new FileInputStream(configFile)) {
            props.load(in);

            // parseBoolean yields true only for the word true in any case; any other text,
            // including a typo, becomes false.
            enablePatreonMessage = Boolean.parseBoolean(props.getProperty("enable_patreon_message", "true"));
            enableWhitelist = Boolean.parseBoolean(props.getProperty("enable_whitelist", "false"));
            allowedDomains = props.getProperty("allowed_domains", "");
            requireOpOnly = Boolean.parseBoolean(props.getProperty("require_op_only", "false"));
            // A non-integer value throws NumberFormatException into the catch below. Fields
            // assigned before it keep their new values, later fields keep their previous values,
            // and no missing keys are appended.
            maxRenderDistance = Integer.parseInt(props.getProperty("max_render_distance", "64"));
            maxFramesPerPlayer = Integer.parseInt(props.getProperty("max_frames_per_player", "3"));
            // Trimming and lower-casing let " All " count as all; any other word falls back to op.
            localImagePermission = props.getProperty("local_image_permission", "op").trim().toLowerCase();
            if (!localImagePermission.equals("all") && !localImagePermission.equals("op") && !localImagePermission.equals("none")) {
                localImagePermission = "op";
            }
            // Converts megabytes to bytes: 8 gives 8 * 1024 * 1024 = 8,388,608.
            maxLocalImageBytes = Long.parseLong(props.getProperty("max_local_image_mb", "8").trim()) * 1024L * 1024L;
            maxLocalImageQuotaBytes = Long.parseLong(props.getProperty("max_local_image_quota_mb", "64").trim()) * 1024L * 1024L;

            // Runs only after every value has parsed, so a file with a bad value is never
            // extended.
            appendMissingKeys(configFile, props);
        } catch (Exception e) {
            System.err.println("[My Picture Frame] Error al cargar la configuracion: " + e.getMessage());
        }
    }

    /**
     * Appends any known but missing properties to an existing config file, keeping every line
     * already present and only adding what's missing.
     */
    private static void appendMissingKeys(File configFile, Properties existing) {
        // Every known key, with its comment and default value.
        record MissingKey(String key, String comment, String defaultValue) {}
        // This order sets the order in which missing keys are appended; the comments and defaults
        // match the template written by load.
        MissingKey[] knownKeys = {
                new MissingKey("enable_patreon_message", "Mostrar mensaje de Patreon en el chat al ingresar (true/false)", "true"),
                new MissingKey("enable_whitelist", "Activar lista blanca de dominios para imagenes (true/false)", "false"),
                new MissingKey("allowed_domains", "Dominios permitidos separados por comas (ej. imgur.com,discordapp.com)", ""),
                new MissingKey("require_op_only", "Solo operadores pueden crear/editar marcos (true/false)", "false"),
                new MissingKey("max_render_distance", "Distancia de renderizado maxima de marcos (en bloques)", "64"),
                new MissingKey("max_frames_per_player", "Limite maximo de marcos que un jugador normal puede colocar", "3"),
                new MissingKey("local_image_permission", "Quien puede subir imagenes locales para que el servidor las comparta (all/op/none)", "op"),
                new MissingKey("max_local_image_mb", "Tamano maximo por imagen local subida, en MB", "8"),
                new MissingKey("max_local_image_quota_mb", "Total maximo de MB que un mismo jugador puede tener almacenado en el servidor", "64")
        };

        StringBuilder toAppend = new StringBuilder();
        for (MissingKey missingKey : knownKeys) {
            // Only keys present in the file count, and a key written with an empty value, such as
            // allowed_domains=, counts as present.
            if (!existing.containsKey(missingKey.key())) {
                toAppend.append(System.lineSeparator()).append("# ").append(missingKey.comment()).append(System.lineSeparator());
                toAppend.append(missingKey.key()).append('=').append(missingKey.defaultValue()).append(System.lineSeparator());
                // Also stores the default in the caller's Properties, so after this call it holds
                // every known key.
                existing.setProperty(missingKey.key(), missingKey.defaultValue());
            }
        }

        if (toAppend.isEmpty()) {
            return; // Nothing new to add — every known option already exists in the file.
        }

        // Opening in append mode keeps the existing content. Each entry starts with a line
        // separator, so the first one does not join the file's last line.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(configFile, true), StandardCharsets.UTF_8)) {
            writer.write(toAppend.toString());
            System.out.println("[My Picture Frame] Se agregaron nuevas opciones de configuracion a " + FILE_NAME);
        } catch (IOException e) {
            System.err.println("[My Picture Frame] Error al actualizar la configuracion con nuevas opciones: " + e.getMessage());
        }
    }

    public static boolean isPatreonMessageEnabled() {
        return enablePatreonMessage;
    }

    public static boolean isWhitelistEnabled() {
        return enableWhitelist;
    }

    /**
     * Returns the comma-separated text as written in the file, not split or trimmed here; it is
     * empty when not set.
     */
    public static String getAllowedDomains() {
        return allowedDomains;
    }

    public static boolean isRequireOpOnly() {
        return requireOpOnly;
    }

    public static int getMaxRenderDistance() {
        return maxRenderDistance;
    }

    public static int getMaxFramesPerPlayer() {
        return maxFramesPerPlayer;
    }

    public static String getLocalImagePermission() {
        return localImagePermission;
    }

    /** True when local image uploads are allowed for this player. */
    public static boolean isLocalImageUploadAllowed(boolean isOp) {
        // Example: with op, a non-operator gets false and an operator gets true.
        return switch (localImagePermission) {
            case "all" -> true;
            case "op" -> isOp;
            default -> false; // "none", and any unrecognized value, disables the feature
        };
    }

    /**
     * Measured in bytes, already converted from the megabyte value in the file.
     */
    public static long getMaxLocalImageBytes() {
        return maxLocalImageBytes;
    }

    public static long getMaxLocalImageQuotaBytes() {
        return maxLocalImageQuotaBytes;
    }

}
