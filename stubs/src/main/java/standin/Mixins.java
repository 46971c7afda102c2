// Stand-in for the host's mixin transformer: runs the @Inject(at = @At("HEAD")) handlers of the mod's mixin configs at the head of their target methods.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final Map<String, List<Handler>> HEAD = new ConcurrentHashMap<>();

    private record Handler(Object mixin, Method method, boolean cancellable) {
    }

    private Mixins() {
    }

    /** Forgets every applied mixin (a new server loads the mods again). */
    public static void reset() {
        HEAD.clear();
    }

    /** Applies a mixin config: {"package": ..., "mixins": [...], "server": [...]} on the classpath. */
    public static void apply(String configResource) throws IOException, ReflectiveOperationException {
        JsonObject config;
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(configResource)) {
            if (in == null) {
                throw new IOException("No mixin config " + configResource);
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "server")) {
            if (config.has(side)) {
                for (JsonElement name : config.getAsJsonArray(side)) {
                    applyMixin(pkg + "." + name.getAsString());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void applyMixin(String className) throws IOException, ReflectiveOperationException {
        ClassNode node = new ClassNode();
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("No mixin class " + className);
            }
            new ClassReader(in).accept(node, 0);
        }
        // Only the class literals in @Mixin's value are read; targets named as strings, which real
        // Mixin also accepts, are not read here.
        List<Type> targets = (List<Type>) value(annotation(node.invisibleAnnotations, MIXIN), "value");
        // The handlers are instance methods of an abstract class: an instance is made from a concrete copy of it.
        node.access &= ~Opcodes.ACC_ABSTRACT;
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        Class<?> concrete = new ConcreteLoader(className, writer.toByteArray()).loadClass(className);
        // The handlers run on this one instance of the mixin, not on the target object. Real Mixin
        // merges them into the target class, where this is the target.
        Object mixin = concrete.getDeclaredConstructor().newInstance();
        for (MethodNode method : node.methods) {
            AnnotationNode inject = annotation(method.visibleAnnotations, INJECT);
            // Only HEAD injections are kept; one at any other point is skipped without error,
            // where real Mixin would inject it.
            if (inject == null || !"HEAD".equals(value(((List<AnnotationNode>) value(inject, "at")).get(0), "value"))) {
                continue;
            }
            Method handler = Arrays.stream(concrete.getDeclaredMethods())
                    .filter(m -> m.getName().equals(method.name) && Type.getMethodDescriptor(m).equals(method.desc))
                    .findFirst().orElseThrow();
            handler.setAccessible(true);
            boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
            for (Type target : targets) {
                for (String name : (List<String>) value(inject, "method")) {
                    HEAD.computeIfAbsent(target.getClassName() + "#" + name, k -> new ArrayList<>())
                            .add(new Handler(mixin, handler, cancellable));
                }
            }
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        return annotations == null ? null : annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation != null && annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Runs the HEAD handlers injected into {@code target}'s method {@code method}, with that method's arguments. The
     * result is cancelled, with the return value set, when a handler cancelled the call.
     */
    public static <R> CallbackInfoReturnable<R> head(Class<?> target, String method, Object... args) {
        // Handlers run only when host code calls this method. No target bytecode is changed,
        // unlike real Mixin, which rewrites the target method itself.
        for (Handler handler : HEAD.getOrDefault(target.getName() + "#" + method, List.of())) {
            CallbackInfoReturnable<R> info = new CallbackInfoReturnable<>(method, handler.cancellable());
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = info;
            try {
                handler.method().invoke(handler.mixin(), withInfo);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            }
            if (info.isCancelled()) {
                return info;
            }
        }
        return new CallbackInfoReturnable<>(method, false);
    }

    /** Defines the concrete copy of one mixin class; everything else comes from the mod's class loader. */
    private static final class ConcreteLoader extends ClassLoader {
        private final String name;
        private final byte[] bytes;

        ConcreteLoader(String name, byte[] bytes) {
            super(Mixins.class.getClassLoader());
            this.name = name;
            this.bytes = bytes;
        }

        @Override
        protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            if (!className.equals(name)) {
                return super.loadClass(className, resolve);
            }
            synchronized (getClassLoadingLock(className)) {
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
            }
        }
    }
}
