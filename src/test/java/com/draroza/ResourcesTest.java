package com.draroza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class ResourcesTest {

    /** Every compiled class carrying @Mixin, with whether one of its targets is a client class. */
    private static Map<String, Boolean> mixinClasses() throws IOException, URISyntaxException {
        Path classes = Path.of(Draroza.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Map<String, Boolean> found = new TreeMap<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                List<String> targets = new ArrayList<>();
                boolean[] mixin = {false};
                ClassReader reader = new ClassReader(Files.readAllBytes(f));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                        mixin[0] = true;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitArray(String n) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String ignored, Object value) {
                                        targets.add(value instanceof Type t ? t.getClassName() : (String) value);
                                    }
                                };
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                if (mixin[0]) found.put(reader.getClassName().replace('/', '.'), targets.stream().anyMatch(t -> t.contains(".client.")));
            }
        }
        return found;
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = ResourcesTest.class.getResourceAsStream("/" + resource)) {
            assertTrue(in != null, resource + " is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void everyMixinIsListedInAConfigTheJarManifestNames() throws Exception {
        String pom = Files.readString(Path.of("pom.xml"));
        Matcher m = Pattern.compile("<MixinConfigs>([^<]*)</MixinConfigs>").matcher(pom);
        assertTrue(m.find(), "pom.xml gives the jar no MixinConfigs");
        Map<String, Boolean> listed = new TreeMap<>();
        for (String config : m.group(1).split(",")) {
            JsonObject c = json(config.trim());
            for (String side : List.of("mixins", "client")) {
                if (!c.has(side)) continue;
                for (JsonElement e : c.getAsJsonArray(side)) {
                    Boolean before = listed.put(c.get("package").getAsString() + "." + e.getAsString(),
                            side.equals("client"));
                    assertEquals(null, before, e + " is listed twice");
                }
            }
        }
        assertEquals(mixinClasses(), listed, "mixin class -> listed under \"client\"");
    }

    @Test
    void titlesLoadFromTitlesJsonAndTheStyleCommandAnswersFromThem() {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        String told;
        try (Started s = Started.server()) {
            told = s.run("alice /realm style").told("alice");
        } finally {
            System.setOut(console);
        }
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("titles.json could not be read"), log.toString());
        assertTrue(told.contains("Your style: English, masculine — Lord · Earl · King · Emperor (steward: Baron)"), told);
    }
}
