package it.hope.plugin.wire;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zip the files under the directory, by their paths relative to it, into a new temporary zip file.
     *
     * @param dir  directory to zip
     * @param name prefix of the temporary file name
     * @return the zip file
     */
    public static Path zip(File dir, String name) throws IOException {
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Path zip = Files.createTempFile(name, ".zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (Path file : files) {
                zipOut.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }
        return zip;
    }
}
