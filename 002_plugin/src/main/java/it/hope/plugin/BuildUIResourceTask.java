/*
 * Builds each enabled front-end app listed in a UI configuration file with a JavaScript package
 * manager and collects the results for packaging. build() parses the configuration (a set config
 * file, else ui.yaml, ui.yml or ui.json in the project directory) and stops early when no apps are
 * listed. Otherwise it empties the output directory and runs an install when node_modules is
 * missing. It then builds each app through a shell from the project root and copies its dist tree,
 * menu.json and locale files to a target that Utils.resolveResourcePath derives from rootPath.
 * Last, apps/app-menus.json and the configuration file go to the output; parseConfiguration stores
 * that file in originalUiConfiguration, which build() reads only at the end.
 */
package it.hope.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.yaml.snakeyaml.Yaml;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public abstract class BuildUIResourceTask extends DefaultTask {

    /**
     * One shared instance reads both ui.json into UIConfiguration and each app's package.json into
     * a plain Map.
     */
    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
        // 序列化时忽略 null 值，容器内容忽略空值
        .changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_NULL))
        .changeDefaultPropertyInclusion(incl -> incl.withContentInclusion(JsonInclude.Include.NON_EMPTY))
        // 允许反序列化时存在多余内容与未知属性
        .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();
    /**
     * Path of the configuration file that parseConfiguration chose, assigned before parsing;
     * build() copies it into the output root by file name at the end, and it stays null when no
     * file was found.
     */
    private Path originalUiConfiguration;

    /**
     * Same walk as copyDirectory, but the predicate drops the legacy namespace file that
     * shouldCopyLocaleFile rejects in each locale; source also serves as the root for relative
     * paths.
     */
    static void copyLocaleDirectory(Path source, Path target, String i18nPrefix) {
        copyDirectory(source, target, sourcePath -> shouldCopyLocaleFile(source, sourcePath, i18nPrefix));
    }

    /**
     * Directories, including the root, always pass so their targets get created, and a null
     * namespace lets everything through. A file is skipped only when it sits exactly two names
     * below the root, i.e. locale/file, and is named after the legacy namespace.
     */
    static boolean shouldCopyLocaleFile(Path localeRoot, Path sourcePath, String i18nPrefix) {
        if (!Files.isRegularFile(sourcePath)) {
            return true;
        }

        String legacyNamespace = resolveLegacyI18nNamespace(i18nPrefix);
        if (legacyNamespace == null) {
            return true;
        }

        Path relative = localeRoot.relativize(sourcePath);
        // With i18nPrefix page the namespace is pages: en/pages.json has two names and is skipped,
        // while en/page.json and en/sub/pages.json (three names) are copied.
        return relative.getNameCount() != 2 || !relative.getFileName().toString().equals(legacyNamespace + ".json");
    }

    /**
     * Maps the trimmed prefix to its other singular/plural form, e.g. " page " gives pages and
     * pages gives page; matching is case-sensitive, so Page, any other value, null or blank yields
     * null and disables filtering.
     */
    static String resolveLegacyI18nNamespace(String i18nPrefix) {
        if (i18nPrefix == null || i18nPrefix.isBlank()) {
            return null;
        }

        return switch (i18nPrefix.trim()) {
            case "page" -> "pages";
            case "pages" -> "page";
            default -> null;
        };
    }

    private static void copyDirectory(Path source, Path target) {
        copyDirectory(source, target, sourcePath -> true);
    }

    /**
     * Files.walk yields each directory before its contents, so target directories exist before
     * files are copied in; the root relativizes to an empty path and maps to target itself. A
     * false predicate skips only that path, not a directory's children, and existing target files
     * are overwritten. IOExceptions inside the loop leave as UncheckedIOException, which the outer
     * catch does not handle; only failures creating target or starting the walk become
     * GradleException.
     */
    private static void copyDirectory(Path source, Path target, Predicate<Path> shouldCopy) {
        try {
            Files.createDirectories(target);
            Files.walk(source).forEach(sourcePath -> {
                try {
                    if (!shouldCopy.test(sourcePath)) {
                        return;
                    }

                    Path targetPath = target.resolve(source.relativize(sourcePath));
                    if (Files.isDirectory(sourcePath)) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new GradleException("Failed to copy directory: " + source + " -> " + target, e);
        }
    }

    // ========== UI 配置文件 (ui.yaml) ==========
    @InputFile
    @Optional
    public abstract RegularFileProperty getConfigFile();

    // ========== 输出目录 ==========
    @OutputDirectory
    public abstract DirectoryProperty getOutputDir();

    // ========== 构建工具 ==========
    @Input
    public abstract Property<String> getBuildTool();

    // ========== 详细日志 ==========
    @Input
    @Optional
    public abstract Property<Boolean> getVerbose();

    /**
     * True when the verbose property is set true or the project has a debug property, e.g.
     * -Pdebug; an unset verbose counts as false.
     */
    private boolean isVerbose() {
        return getVerbose().getOrElse(Boolean.FALSE) || getProject().hasProperty("debug");
    }

    // ========== 主执行逻辑 ==========
    @TaskAction
    public void build() {
        Path projectDir = getProject().getProjectDir().toPath();
        Path outputDir = getOutputDir().get().getAsFile().toPath();
        String buildTool = getBuildTool().getOrElse(HopeUIExtension.DEFAULT_BUILD_TOOL); // 默认使用 turbo

        // 解析配置
        UIConfiguration config = parseConfiguration(projectDir);
        // Returns before the output directory is cleaned, so with no config file, a null apps list
        // or an empty one the previous output stays as it was.
        if (config == null || config.getApps() == null || config.getApps().isEmpty()) {
            getLogger().lifecycle("[BuildUiResource] No apps configured, skipping build");
            return;
        }

        // 清理输出目录
        cleanOutputDirectory(outputDir);

        // 检查并安装依赖（如果需要）
        ensureDependenciesInstalled(projectDir, buildTool);

        // 遍历每个应用执行构建和复制
        int builtCount = 0;
        getLogger().warn("Apps we got {}", config.getApps());
        // Insertion-ordered map that buildApp fills with each app whose menu.json was copied,
        // pointing at that source file.
        Map<App, Path> menusLinkages = new LinkedHashMap<>();
        // Apps build one after another in configuration order; any failure throws out of buildApp
        // and stops the rest, so builtCount counts only enabled apps that finished.
        for (App app : config.getApps()) {
            if (app.isDisabled()) {
                if (isVerbose()) {
                    getLogger().lifecycle("[BuildUiResource] Skipping disabled app: {}", app.getDir());
                }
                continue;
            }

            buildApp(projectDir, outputDir, app, buildTool, menusLinkages);
            builtCount++;
        }

        Path targetMenuJson = Utils.resolveResourcePath(outputDir, "app-menus.json");
        Path menuJson = projectDir.resolve("apps/app-menus.json");
        // Runs only after every app is built; an absent file is skipped silently, while a failed
        // copy aborts the task.
        if (Files.exists(menuJson)) {
            try {
                Files.copy(menuJson, targetMenuJson);
            } catch (IOException e) {
                getLogger().warn("[BuildUiResource] Failed to app-menus.json: {}", menuJson.toAbsolutePath());
                throw new GradleException("fail copy app-menus.json resources", e);
            }
        }

        // Copies the chosen configuration into the output root under its own name, e.g. ui.yml
        // becomes outputDir/ui.yml.
        if (this.originalUiConfiguration != null) {
            try {
                Files.copy(originalUiConfiguration, outputDir.resolve(originalUiConfiguration.toFile().getName()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        getLogger().lifecycle("[BuildUiResource] Successfully built {} app(s), output: {}",
            builtCount, outputDir.toAbsolutePath());
    }


    /// 解析 ui.(yaml,yml,json) 中内容
    ///
    /// @return 解析后的配置，未找到配置文件时返回 null
    private UIConfiguration parseConfiguration(Path projectDir) {
        // 优先使用用户指定的配置文件
        if (getConfigFile().isPresent()) {
            // A configured path that does not exist is not an error: lookup falls through to the
            // defaults in the project directory.
            File configFile = getConfigFile().get().getAsFile();
            if (configFile.exists()) {
                originalUiConfiguration = configFile.toPath();
                return parseConfigFile(configFile.toPath());
            }
        }

        // 默认查找 ui.yaml / ui.yml / ui.json
        Path yamlPath = projectDir.resolve("ui.yaml");
        Path ymlPath = projectDir.resolve("ui.yml");
        Path jsonPath = projectDir.resolve("ui.json");

        // The first existing file wins in the order ui.yaml, ui.yml, ui.json; the others are
        // ignored even if present.
        if (Files.exists(yamlPath)) {
            originalUiConfiguration = yamlPath;
            return parseConfigFile(yamlPath);
        }
        if (Files.exists(ymlPath)) {
            originalUiConfiguration = ymlPath;
            return parseConfigFile(ymlPath);
        }
        if (Files.exists(jsonPath)) {
            originalUiConfiguration = jsonPath;
            return parseConfigFile(jsonPath);
        }

        if (isVerbose()) {
            getLogger().warn("[BuildUiResource] No configuration file found (ui.yaml/yml/json)");
        }
        return null;
    }

    /// 解析配置文件（支持 YAML/JSON）
    private UIConfiguration parseConfigFile(Path configPath) {
        try {
            // Format is chosen by extension alone, ignoring case: UI.JSON goes to Jackson, and
            // everything else, including a set file with any other extension, goes to SnakeYAML.
            String fileName = configPath.getFileName().toString().toLowerCase();
            if (fileName.endsWith(".json")) {
                return JSON_MAPPER.readValue(configPath.toFile(), UIConfiguration.class);
            } else {
                // 使用 SnakeYAML 解析 YAML
                return parseYamlFile(configPath);
            }
        } catch (IOException e) {
            throw new GradleException("Failed to parse UI configuration: " + configPath, e);
        }
    }

    /// 解析 YAML 文件（使用 SnakeYAML）
    private UIConfiguration parseYamlFile(Path yamlPath) throws IOException {
        // Maps the YAML tree by hand instead of binding it to UIConfiguration; an empty document
        // loads as null and gives an empty UIConfiguration.
        Yaml yaml = new Yaml();

        try (InputStream is = Files.newInputStream(yamlPath)) {
            Map<String, Object> data = yaml.load(is);
            if (data == null) {
                return new UIConfiguration();
            }

            UIConfiguration config = new UIConfiguration();
            Object appsObj = data.get("apps");
            // Only the apps key is read; if it is missing or not a list, apps is never set, and
            // list items that are not maps are dropped.
            if (appsObj instanceof List<?> appsList) {
                List<App> apps = new ArrayList<>();
                for (Object appObj : appsList) {
                    if (appObj instanceof Map<?, ?> appMap) {
                        App app = new App();
                        // dir, rootPath and i18nPrefix must be strings or absent; a number such as
                        // rootPath: 1 fails the cast with ClassCastException, which is not wrapped
                        // like I/O errors.
                        app.setDir((String) appMap.get("dir"));
                        app.setRootPath((String) appMap.get("rootPath"));
                        app.setI18nPrefix((String) appMap.get("i18nPrefix"));

                        // Only a real YAML boolean counts; a quoted "true" or a missing key keeps
                        // the default false.
                        Object disabled = appMap.get("disabled");
                        if (disabled instanceof Boolean b) {
                            app.setDisabled(b);
                        }

                        apps.add(app);
                    }
                }
                config.setApps(apps);
            }

            return config;
        }
    }


    /// 清理输出目录
    private void cleanOutputDirectory(Path outputDir) {
        try {
            if (Files.exists(outputDir)) {
                // Reverse order puts every child before its parent, so files and subdirectories
                // are removed before the directory holding them, ending with outputDir itself. A
                // failed delete is only logged, and the parents above it then fail and log too;
                // createDirectories afterwards recreates outputDir or leaves the remainder in
                // place.
                Files.walk(outputDir)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            getLogger().warn("Failed to delete: {}", path);
                        }
                    });
            }
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new GradleException("Failed to clean output directory: " + outputDir, e);
        }
    }

    /**
     * Installs only when package.json exists in the project directory and node_modules is not a
     * directory there; an existing node_modules is accepted without checking its contents.
     */
    private void ensureDependenciesInstalled(Path projectDir, String buildTool) {
        Path nodeModules = projectDir.resolve("node_modules");
        Path packageJson = projectDir.resolve("package.json");

        // 检查 package.json 是否存在
        if (!Files.exists(packageJson)) {
            getLogger().warn("[BuildUiResource] No package.json found in {}, skipping dependency check", projectDir);
            return;
        }

        // 检查 node_modules 是否存在
        if (Files.isDirectory(nodeModules)) {
            if (isVerbose()) {
                getLogger().lifecycle("[BuildUiResource] Dependencies already installed (node_modules exists)");
            }
            return;
        }

        // node_modules 不存在，执行安装
        getLogger().lifecycle("[BuildUiResource] node_modules not found, running install command...");

        String installCmd = getInstallCommand(buildTool);
        List<String> command = buildShellCommand(installCmd);

        getLogger().lifecycle("[BuildUiResource] Executing: {} in {}", installCmd, projectDir);

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(projectDir.toFile());
            pb.redirectErrorStream(true);
            pb.environment().putAll(System.getenv());

            // Windows 配置
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                pb.environment().put("PYTHONIOENCODING", "utf-8");
                pb.environment().put("NODE_OPTIONS", "--max_old_space_size=4096");
            }

            Process process = pb.start();

            // The child's output is read to end of stream before waitFor, so it cannot stall on a
            // full pipe; stderr is merged in, and each line is logged at lifecycle level.
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    getLogger().lifecycle("  {}", line);
                }
            }

            // A nonzero exit, an I/O failure or an interrupt all end as GradleException naming the
            // install command.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new GradleException(
                    String.format("Install command failed with exit code %d: %s", exitCode, installCmd)
                );
            }

            getLogger().lifecycle("[BuildUiResource] Dependencies installed successfully");
        } catch (IOException | InterruptedException e) {
            throw new GradleException("Failed to execute install command: " + installCmd, e);
        }
    }

    /**
     * 根据构建工具返回安装命令
     */
    private String getInstallCommand(String buildTool) {
        // Matching ignores case; turbo and any unknown tool fall back to pnpm install.
        // buildCommand rejects unknown tools, so such a tool still runs this install before the
        // first app build fails.
        return switch (buildTool.toLowerCase()) {
            case "pnpm", "turbo" -> "pnpm install";
            case "npm" -> "npm install";
            case "yarn" -> "yarn install";
            default -> "pnpm install";
        };
    }

    /**
     * 构建跨平台的 Shell 命令
     */
    private List<String> buildShellCommand(String cmd) {
        // Hands the whole command string to a shell, which splits it and looks it up. E.g. pnpm
        // install becomes [cmd, /c, chcp 65001 >nul 2>&1 & pnpm install] on Windows, where & runs
        // the command whatever chcp returns, and [sh, -c, pnpm install] elsewhere.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

        if (isWindows) {
            // Windows: 使用 cmd /c 并设置 UTF-8 代码页
            // chcp 65001 设置 UTF-8，避免中文乱码
            return List.of("cmd", "/c", "chcp 65001 >nul 2>&1 & " + cmd);
        } else {
            // Unix/Linux/macOS: 使用 sh -c
            return List.of("sh", "-c", cmd);
        }
    }

    /// 构建单个应用
    private void buildApp(Path projectDir, Path outputDir, App app, String buildTool, Map<App, Path> menusLinkages) {
        // App directories resolve against the project directory; a missing one fails the whole
        // task rather than skipping the app.
        Path appDir = projectDir.resolve(app.getDir());

        if (!Files.isDirectory(appDir)) {
            throw new GradleException("App directory does not exist: " + appDir);
        }

        // 读取 package.json 获取包名
        String packageName = readPackageName(appDir);

        if (isVerbose()) {
            getLogger().lifecycle("[BuildUiResource] Building app: {} ({})", app.getDir(), packageName);
        }

        // 执行构建命令
        executeBuildCommand(projectDir, packageName, buildTool);

        // 验证产物目录存在
        Path distDir = appDir.resolve("dist");
        // The build runs from the project root, filtered by package name, but its output is
        // expected in this app's own dist directory.
        if (!Files.isDirectory(distDir)) {
            throw new GradleException("Build completed but dist directory not found: " + distDir);
        }
        getLogger().lifecycle("[BuildUiResource] dist dir: {}", distDir.toAbsolutePath());

        // 打印 dist 目录内容
        try {
            long fileCount = Files.walk(distDir)
                .filter(Files::isRegularFile)
                .count();
            getLogger().lifecycle("[BuildUiResource] dist contains {} files", fileCount);

            if (isVerbose()) {
                Files.walk(distDir)
                    .filter(Files::isRegularFile)
                    .limit(20) // 只打印前20个文件
                    .forEach(f -> getLogger().lifecycle("  - {}", distDir.relativize(f)));
            }
        } catch (IOException e) {
            getLogger().warn("[BuildUiResource] Failed to list dist contents: {}", e.getMessage());
        }

        // 准备目标目录
        Path targetDir = Utils.resolveResourcePath(outputDir, app.getRootPath());
        // Apps with the same rootPath share this directory; the later dist copy overwrites files
        // with the same name.
        getLogger().lifecycle("[BuildUiResource] target dir: {}", targetDir.toAbsolutePath());

        // 复制 dist 内容到目标目录
        copyDirectory(distDir, targetDir);

        // 复制 menu.json
        Path menuJson = appDir.resolve("menu.json");
        // Copied after dist without REPLACE_EXISTING, so a menu.json that dist already placed
        // there makes the copy throw and abort the task; each copied menu is recorded in
        // menusLinkages by its source path.
        if (Files.exists(menuJson)) {
            try {
                Files.copy(menuJson, targetDir.resolve("menu.json"));
                menusLinkages.put(app, menuJson);
            } catch (IOException e) {
                getLogger().warn("[BuildUiResource] Failed to copy menu: {}", menuJson.toAbsolutePath());
                throw new GradleException("fail copy menu resources", e);
            }
        } else {
            getLogger().warn("[BuildUiResource] no menu {}", menuJson.toAbsolutePath());
        }

        // 复制 src/locales/langs/ 到 langs/ 目录
        Path langDir = appDir.resolve("src/locales/langs");
        // Locale files land in target/langs through copyLocaleDirectory, the only place where the
        // app's i18nPrefix is used.
        if (Files.exists(langDir) && Files.isDirectory(langDir)) {
            copyLocaleDirectory(langDir, targetDir.resolve("langs"), app.getI18nPrefix());
        }

        // 调试：统计复制后的 target 目录文件数
        try {
            long copiedCount = Files.walk(targetDir)
                .filter(Files::isRegularFile)
                .count();
            getLogger().lifecycle("[BuildUiResource] Copied {} files to target", copiedCount);
        } catch (IOException e) {
            getLogger().warn("[BuildUiResource] Failed to verify copy: {}", e.getMessage());
        }
        getLogger().lifecycle("[BuildUiResource] App '{}' built and copied to: {}", app.getDir(), targetDir);
    }

    /// 读取 package.json 中的包名
    private String readPackageName(Path appDir) {
        Path packageJson = appDir.resolve("package.json");
        // Each app needs its own package.json whose name is non-blank, e.g. "name": "web" gives
        // web.
        if (!Files.exists(packageJson)) {
            throw new GradleException("package.json not found in: " + appDir);
        }

        try {
            Map<String, Object> pkg = JSON_MAPPER.readValue(packageJson.toFile(), Map.class);
            Object name = pkg.get("name");
            if (name == null || name.toString().isBlank()) {
                // This GradleException is also caught below and becomes the cause of the Failed to
                // read package.json exception.
                throw new GradleException("'name' field missing or empty in: " + packageJson);
            }
            return name.toString();
        } catch (Exception e) {
            throw new GradleException("Failed to read package.json: " + packageJson, e);
        }
    }

    /// 执行构建命令并实时输出日志
    private void executeBuildCommand(Path workingDir, String packageName, String buildTool) {
        List<String> command = buildCommand(buildTool, packageName);
        // The logged part is the inner command string, which buildShellCommand puts last on either
        // platform.
        getLogger().lifecycle("[BuildUiResource] Executing: {} in {}", command.get(command.size() - 1), workingDir);
        // Reads only the verbose property, so -Pdebug alone does not print the full command here.
        if (getVerbose().getOrElse(false)) {
            getLogger().lifecycle("[BuildUiResource] Full command: {}", String.join(" ", command));
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(workingDir.toFile());
            pb.redirectErrorStream(true); // 合并 stderr 到 stdout
            pb.environment().putAll(System.getenv());

            // Windows 上设置 UTF-8 编码，避免中文乱码
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                pb.environment().put("PYTHONIOENCODING", "utf-8");
                pb.environment().put("NODE_OPTIONS", "--max_old_space_size=4096");
            }

            Process process = pb.start();

            // 实时读取并输出日志 (使用系统默认编码)
            StringBuilder outputCapture = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // 输出到 Gradle 日志
                    getLogger().lifecycle("  {}", line);
                    // 同时捕获到字符串以便抛出异常时展示
                    outputCapture.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();
            // The message quotes at most the last 500 characters: with 1200 captured it shows ...
            // followed by characters 700 to 1199.
            if (exitCode != 0) {
                // 详细错误信息
                String errorDetails = String.format(
                    "Build command failed with exit code %d: %s\n" +
                        "Working directory: %s\n" +
                        "Last output (truncated):\n%s",
                    exitCode, String.join(" ", command), workingDir,
                    outputCapture.length() > 500 ? "..." + outputCapture.substring(outputCapture.length() - 500) : outputCapture.toString()
                );
                throw new GradleException(errorDetails);
            }

        } catch (IOException | InterruptedException e) {
            throw new GradleException("Failed to execute build command: " + String.join(" ", command), e);
        }
    }

    /// 构建命令（跨平台）
    private List<String> buildCommand(String buildTool, String packageName) {
        // Each tool gets a build scoped to one workspace package, e.g. turbo with package
        // web-admin gives pnpm turbo build --filter=web-admin. The name is inserted unquoted,
        // matching ignores case, and any other tool throws.
        String cmd = switch (buildTool.toLowerCase()) {
            case "pnpm" -> "pnpm --filter " + packageName + " run build";
            case "npm" -> "npm run build --workspace=" + packageName;
            case "yarn" -> "yarn workspace " + packageName + " build";
            case "turbo" -> "pnpm turbo build --filter=" + packageName;
            default -> throw new GradleException(
                "Unsupported build tool: " + buildTool + " . Supported: pnpm, npm, yarn, turbo"
            );
        };

        return buildShellCommand(cmd);
    }


}
