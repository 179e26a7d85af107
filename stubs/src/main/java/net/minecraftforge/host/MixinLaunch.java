// Stand-in for Forge's mixin launch (the Mixin service ModLauncher gives sponge-mixin): the host's start applies
// the mods' mixin configs to the classes it loads, through the real sponge-mixin, as Forge does before the game.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The start: {@link #main} applies the mixins, then runs {@link Host#main}; as a Java agent ({@link #premain},
 * the tests' JVM) it applies them before any class loads. The mixin configs are the {@code *.mixins.json} files
 * next to each {@code META-INF/mods.toml}, as a mod jar's manifest names them.
 */
public class MixinLaunch extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {

    private static ClassLoader loader;
    private static IMixinTransformer transformer;

    public static void main(String[] args) throws Exception {
        apply(net.bytebuddy.agent.ByteBuddyAgent.install(), Thread.currentThread().getContextClassLoader());
        Class.forName("net.minecraftforge.host.Host", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        apply(inst, ClassLoader.getSystemClassLoader());
    }

    private static synchronized void apply(Instrumentation inst, ClassLoader classes) throws Exception {
        if (transformer != null) return;
        loader = classes;
        MixinBootstrap.init();
        Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URI uri = tomls.nextElement().toURI();
            if ("jar".equals(uri.getScheme())) {
                try { FileSystems.newFileSystem(uri, Map.of()); } catch (java.nio.file.FileSystemAlreadyExistsException e) { }
            }
            // In this stub, the mixin configs are every file named *.mixins.json in the folder
            // above META-INF, picked by file name and added in sorted order. Forge instead takes
            // only the configs each mod declares, such as those in its jar manifest's MixinConfigs
            // attribute.
            try (Stream<Path> files = Files.list(Path.of(uri).getParent().getParent())) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).sorted()
                        .forEach(Mixins::addConfiguration);
            }
        }
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer t = service.getInternal(IMixinTransformerFactory.class).createTransformer();
        transformer = t;
        // In this stub, mixins are applied by a Java agent class-file transformer to classes from
        // any loader except the bootstrap loader. It skips redefined classes and sponge-mixin and
        // ASM classes. Forge instead applies mixins inside ModLauncher's transforming class
        // loader.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader from, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (from == null || name == null || redefined != null) return null;
                String dotted = name.replace('/', '.');
                if (dotted.startsWith("org.spongepowered.") || dotted.startsWith("org.objectweb.")) return null;
                byte[] out = t.transformClassBytes(dotted, dotted, bytes);
                return out == bytes ? null : out;
            }
        });
    }

    private static MixinLaunch service;

    public MixinLaunch() {
        service = this;
    }

    // The service sponge-mixin finds (META-INF/services) and asks for classes and their bytes.

    @Override public String getName() { return "Host"; }
    @Override public boolean isValid() { return true; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_17; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, flags);
            return node;
        }
    }

    @Override public Collection<ITransformer> getTransformers() { return List.of(); }
    @Override public Collection<ITransformer> getDelegatedTransformers() { return List.of(); }
    @Override public void addTransformerExclusion(String name) { }

    @Override public void registerInvalidClass(String name) { }
    @Override public boolean isClassLoaded(String name) { return false; }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Picks the service above for sponge-mixin. */
    public static class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "Host"; }
        @Override public String getServiceClassName() { return MixinLaunch.class.getName(); }
        @Override public void bootstrap() { }
    }

    /** sponge-mixin's global properties, kept in a map. */
    public static class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey { }
        private final Map<String, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T dflt) { return (T) values.getOrDefault(((Key) key).name(), dflt); }
        @Override public String getPropertyString(IPropertyKey key, String dflt) { return String.valueOf(values.getOrDefault(((Key) key).name(), dflt)); }
    }
}
