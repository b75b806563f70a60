/*
 * Runs the proto-to-Java generator in a separate class loader as a Gradle task. The action first
 * requires a hope-wire.json meta file, then joins the main runtime jars and the build classpath
 * into one URL list, loads the configured main class from it and writes project and extension
 * settings to a temporary JSON file. Unless smock is set, the generator's static main is invoked
 * with that file's path and the extension flags passed as -D style arguments. The extension must
 * be set before the action runs, as both doWire and writeConfig read it.
 */
package it.hope.plugin.wire.tasks;

import it.hope.plugin.wire.HopeWireExtension;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.file.FileCollection;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.slf4j.Logger;

@DisableCachingByDefault(because = "Hope wire main task will do proto collect and generate")
public class WireGeneratorTask extends DefaultTask {
	private static final Logger logger = Logging.getLogger(WireGeneratorTask.class);

    /**
     * Jars of the wireStandalone configuration; declared as an optional classpath input.
     */
    private Iterable<File> buildClasspath;
    /**
     * Evaluated only when the task runs, so the main source set's classpath is resolved at
     * execution time.
     */
    private Callable<FileCollection> classpath;

    @Internal
    private String mainClassName = "hope.proto.wire.Main";

    private HopeWireExtension extension;

	/**
	 * Pick generate task entry point.
	 *
	 * @param mainClassName name of the main class
	 * @param aClassLoader  loader used to load the main class
	 * @return generator main
	 */
	protected static Method pick(String mainClassName, ClassLoader aClassLoader) throws ClassNotFoundException, NoSuchMethodException {
		// Loaded through the given loader so the generator's classes come from the resolved
		// classpath.
		Class<?> clz = aClassLoader.loadClass(mainClassName);
		Method mainMethod = clz.getDeclaredMethod("main", String[].class);
		// setAccessible lets a main declared with reduced visibility still be invoked; doWire
		// calls it with a null target, so main must be static.
		mainMethod.setAccessible(true);
		return mainMethod;
	}

	public static void verifyWireMeta(final Project project) {
		// Looks for src/main/resources/hope-wire.json under the project directory; a file that
		// exists but cannot be read counts as missing.
		File meta = Paths.get(project.getProjectDir().getAbsolutePath(), "src", "main", "resources", "hope-wire.json").toFile();
		boolean hasMeta = meta.exists() && meta.canRead();
		if (!hasMeta) {
			throw new IllegalStateException("Since [0.1.2-RELEASE] you need place project meta file under the " + meta.getAbsolutePath());
		}
	}

	public static void writeConfig(Project project, Path aPath, HopeWireExtension extension) throws Exception {
		JSONObject wireConfiguration = new JSONObject();

		JSONObject artifact = new JSONObject();
		artifact.put("groupId", project.getGroup().toString());
		artifact.put("artifactId", project.getName());
		artifact.put("version", project.getVersion().toString());
		wireConfiguration.put("artifact", artifact);

		wireConfiguration.put("name", project.getName());
		wireConfiguration.put("description", project.getDescription());

		JSONObject builder = new JSONObject();
		builder.put("dir", project.getProjectDir().getAbsolutePath());
		builder.put("buildDir", project.getBuildDir().getAbsolutePath());
		builder.put("pluginVersion", extension.getPluginMainVersion().getOrElse("NA")); // Extension
		// A root project gets no parent entry; for a subproject pickParent builds the path of its
		// ancestors.
		if (project.getParent() != null) {
			builder.put("parent", pickParent(project.getParent(), null));
		}
		wireConfiguration.put("builder", builder);

		// Extension value
		JSONObject wire = new JSONObject();
		// Defaults when unset: debug false, restrict true and keepProto true; the two output
		// directory names are fixed.
		wire.put("debug", extension.getDebug().getOrElse(Boolean.FALSE));
		wire.put("restrict", extension.getRestrict().getOrElse(Boolean.TRUE));
		wire.put("protoGenDir", "protoGen");
		wire.put("wireGenDir", "wireGen");
		wire.put("keepProto", extension.getKeepProto().getOrElse(Boolean.TRUE));

		final String wirePath = project.getProjectDir().toPath().resolve("src").resolve("main").resolve("wire").toAbsolutePath().toString();
		wire.put("wirePath", wirePath);

		wireConfiguration.put("wire", wire);

		// Indented by two spaces and written as UTF-8 over the temp file's empty content.
		final String config = wireConfiguration.toString(2);
		Files.write(aPath, config.getBytes(StandardCharsets.UTF_8));
		if (extension.getVerbose().getOrElse(false)) {
			logger.debug("\n\nConfig @ [{}] \n{}\n", aPath.toAbsolutePath(), config);
		}
	}

	/**
	 * Any Throwable while reading, such as a SecurityException, yields null, which callers treat
	 * like an absent property.
	 */
	public static String safeGetProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Throwable ignore) {
			return null;
		}
	}

	/**
	 * Prepends ancestor names while walking up and stops at the root, whose name is never
	 * included. For a project at root>x>y>z, pickParent(y, null) gives y, then x:y, and at root
	 * returns x:y; a direct child of root gets null, and org.json's put removes rather than stores
	 * a null value.
	 */
	protected static String pickParent(final Project aParent, final String aPrefix) {
		if (aParent == null || aParent.getParent() == null) {
			return aPrefix;
		}
		String newPrefix;
		if (aPrefix == null || aPrefix.isBlank()) {
			newPrefix = aParent.getName();
		} else {
			newPrefix = aParent.getName() + ":" + aPrefix;
		}
		return pickParent(aParent.getParent(), newPrefix);
	}


	public WireGeneratorTask setClasspath(Callable<FileCollection> classpath) {
		this.classpath = classpath;
		return this;
	}

	@Classpath
	@Optional
	public Iterable<File> getBuildClasspath() {
		return buildClasspath;
	}

	public void setBuildClasspath(Iterable<File> buildClasspath) {
		this.buildClasspath = buildClasspath;
	}

	public String getMainClassName() {
		return mainClassName;
	}

	public WireGeneratorTask setMainClassName(String mainClassName) {
		this.mainClassName = mainClassName;
		return this;
	}

	@TaskAction
	public void doWire() throws GradleException {
		//verify
		verifyWireMeta(this.getProject());
		final boolean verbose = extension.getVerbose().getOrElse(false);

		//for logging
		logger.info("Resolving OpenAPI specification..");

		//Resolving class path
		Stream<URL> classpathStream = Stream.empty();
		// A null classpath contributes no URLs.
		if (classpath != null) {
			try {
				classpathStream = StreamSupport.stream(classpath.call().spliterator(), false).map(f -> {
					try {
						return f.toURI().toURL();
					} catch (MalformedURLException e) {
						throw new GradleException(String.format("Could not create classpath for annotations task %s.", getName()), e);
                    }
                });
            } catch (Exception e) {
                logger.error("FAIL_GET_CLASS_PATH_RUN_TIME {}", e);
                throw new RuntimeException(e);
            }
        }

		Stream<URL> buildClasspathStream = Stream.empty();
		if (getBuildClasspath() != null) {
			buildClasspathStream = StreamSupport.stream(getBuildClasspath().spliterator(), false).map(f -> {
				try {
					return f.toURI().toURL();
				} catch (MalformedURLException e) {
					throw new GradleException(String.format("Could not create classpath for annotations task %s.", getName()), e);
				}
			});
		}
		// Runtime jars come first and duplicates are dropped, so a file in both sources appears
		// once at its earlier position; the loader searches the URLs in this order.
		URL[] urls = Stream.concat(classpathStream, buildClasspathStream).distinct().toArray(URL[]::new);
		for (URL url : urls) {
			if (verbose) {
                logger.debug("WIRE_RUN_TIME_CLASS_PATH: {}", url);
            }
        }


        // With no parent given, the loader delegates to the system class loader before searching
        // these URLs.
        final ClassLoader classLoader = new URLClassLoader(urls);
		try {
			Method mainMethod = pick(mainClassName, classLoader);
			//write the configuration to target file
			Path path = Files.createTempFile("it-plugin-wire-", ".json");
			writeConfig(getProject(), path, extension);
			// With smock set, the meta check, loader setup and config file still happen, but the
			// generator is not invoked.
			final boolean skip = this.extension.getSmock().getOrElse(false);
			if (skip) {
				logger.warn("SMOCK_VERIFY_SKIP_FURTHER_ACTION");
			} else {
                // Only the exact system property value true turns forceOverwrite on; an absent or
                // other value passes false.
                final String forceOverwrite = safeGetProperty("forceOverwrite");
                final String[] args = new String[]{"-Dinput.args=" + path.toAbsolutePath(),
						"-DbuildVerbose=" + extension.getVerbose().getOrElse(false),
						"-DgeneratedVersion=" + extension.getGeneratedVersion().getOrElse(false),
						"-DgeneratedTime=" + extension.getGeneratedTime().getOrElse(false),
						"-DignoreWireSource=" + extension.getIgnoreWireSource().getOrElse(false),
						"-Dkola=" + extension.getKola().getOrElse(false),
						"-DforceOverwrite=" + "true".equals(forceOverwrite),
				};
				// The cast to Object makes invoke pass the array as the single String[] argument
				// instead of spreading it as varargs.
				mainMethod.invoke(null, (Object) args);
			}
		} catch (Throwable e) {
			logger.error("fail wire generator", e);
			throw new RuntimeException(e);
		}
    }

	/**
	 * Must be called before the task runs, since doWire and writeConfig dereference it.
	 */
	public void setExtension(HopeWireExtension extension) {
		this.extension = extension;
	}
}
