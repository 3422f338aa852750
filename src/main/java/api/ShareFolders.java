/*
 * Manages the shared folders stored in the config key SHARE_FOLDERS as absolute paths joined by
 * "|||", plus helpers for browsing inside them. Reading the list keeps only existing directories,
 * drops duplicates by canonical path, and falls back to a default documents folder when nothing is
 * left. Adding and removing read that list, change it and save the whole list back. The other
 * helpers confine relative paths to a root, compute relative paths, delete trees, format sizes and
 * map extensions to emoji icons.
 */
package api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ShareFolders {

    /**
     * Only the value "true", in any case and with spaces allowed around it, enables sharing. A
     * missing config, a missing key or any error gives false.
     */
    public static boolean isShareEnabled() {
        try {
            Properties properties = AppUtils.loadConfig();

            if (properties == null) {
                return false;
            }

            return "true".equalsIgnoreCase(
                    properties.getProperty("SHARE_ENABLED", "false").trim()
            );

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the home folder's Documents, then Documentos, then creates Documents. Without a home
     * property it joins the app directory and "share" with no separator added.
     */
    private static String defaultSharePath() {

        String userHome = System.getProperty("user.home");

        if (userHome == null || userHome.isEmpty()) {
            return AppUtils.getAppDirectory() + "share";
        }

        File documents = new File(userHome, "Documents");

        if (documents.exists() && documents.isDirectory()) {
            return documents.getAbsolutePath();
        }

        File documentos = new File(userHome, "Documentos");

        if (documentos.exists() && documentos.isDirectory()) {
            return documentos.getAbsolutePath();
        }

        try {

            // This point is reached only when Documents is not an existing directory. If creating
            // it fails, for example because a plain file already has that name, the home folder
            // itself is used.
            if (!documents.mkdirs()) {
                return userHome;
            }

            return documents.getAbsolutePath();

        } catch (Exception ignored) {
            return userHome;
        }
    }

    /**
     * Paths that no longer exist are dropped here. Because add and remove save this filtered list,
     * they also disappear from the config on the next save. The default folder returned here is
     * not saved.
     */
    public static List<File> getShareFolders() {

        List<File> folders = new ArrayList<>();

        try {

            Properties properties = AppUtils.loadConfig();

            String csv = properties == null
                    ? ""
                    : properties.getProperty("SHARE_FOLDERS", "");

            if (csv != null && !csv.trim().isEmpty()) {

                // The pipes are escaped, so "C:/a|||D:/b" splits into two paths.
                for (String path : csv.split("\\|\\|\\|")) {

                    path = path.trim();

                    if (path.isEmpty()) {
                        continue;
                    }

                    File folder = new File(path);

                    if (folder.exists()
                            && folder.isDirectory()
                            && !containsFile(folders, folder)) {

                        folders.add(folder);
                    }
                }
            }

        } catch (Exception ignored) {
        }

        // The default is added even if mkdirs fails, so callers can receive a folder that does not
        // exist.
        if (folders.isEmpty()) {

            File defaultFolder = new File(defaultSharePath());

            if (!defaultFolder.exists()) {
                defaultFolder.mkdirs();
            }

            folders.add(defaultFolder);
        }

        return folders;
    }

    private static void saveShareFolders(List<File> folders) {

        if (folders == null || folders.isEmpty()) {
            // An empty list is stored as the default path rather than as an empty value.
            AppUtils.saveProperty("SHARE_FOLDERS", defaultSharePath());
            return;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < folders.size(); i++) {

            if (i > 0) {
                builder.append("|||");
            }

            builder.append(folders.get(i).getAbsolutePath());
        }

        AppUtils.saveProperty("SHARE_FOLDERS", builder.toString());
    }

    /**
     * Returns false for null, a missing path, a non-directory or a folder already listed. When
     * only the default was in use, that default is saved alongside the first added folder.
     */
    public static boolean addShareFolder(File folder) {

        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return false;
        }

        List<File> folders = getShareFolders();

        if (containsFile(folders, folder)) {
            return false;
        }

        folders.add(folder);
        saveShareFolders(folders);

        return true;
    }

    public static boolean removeShareFolder(File folder) {

        if (folder == null) {
            return false;
        }

        List<File> folders = getShareFolders();

        // Matches by canonical path and, when that fails, by absolute path ignoring case.
        boolean removed = folders.removeIf(
                item -> {
                    try {
                        return item.getCanonicalPath()
                                .equals(folder.getCanonicalPath());
                    } catch (Exception ignored) {
                        return item.getAbsolutePath()
                                .equalsIgnoreCase(folder.getAbsolutePath());
                    }
                }
        );

        if (removed) {

            // Removing the last folder puts the default back before saving, so the stored list is
            // never left empty.
            if (folders.isEmpty()) {
                folders.add(new File(defaultSharePath()));
            }

            saveShareFolders(folders);
        }

        return removed;
    }

    public static File getShareFolder(int index) {

        List<File> folders = getShareFolders();

        // An out-of-range index returns the first folder instead of failing.
        if (index >= 0 && index < folders.size()) {
            return folders.get(index);
        }

        if (folders.isEmpty()) {
            return new File(defaultSharePath());
        }

        return folders.get(0);
    }

    public static File resolveInside(File root, String relativePath) {

        if (root == null) {
            root = new File(defaultSharePath());
        }

        if (relativePath == null || relativePath.trim().isEmpty()) {
            return root;
        }

        // Backslashes become slashes and leading slashes are removed, so "/docs/a.txt" is treated
        // as relative to the root.
        String clean = relativePath.replace('\\', '/').trim();

        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }

        File target = new File(root, clean);

        try {

            String rootPath = root.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator is added so that a sibling such as "share2" is not taken as inside
            // "share". Canonical paths resolve "..", so "../x" falls outside the root and the root
            // is returned.
            String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;

            // Solo se aceptan rutas dentro de la carpeta raíz
            if (targetPath.equals(rootPath) || targetPath.startsWith(rootPrefix)) {
                return target;
            }

        } catch (Exception ignored) {
            return root;
        }

        return root;
    }

    /**
     * Returns "" for null arguments, the root itself, a target outside the root or any I/O error.
     * For example, root "/share" and target "/share/docs/a.txt" give "docs/a.txt".
     */
    public static String relativePath(File root, File target) {

        if (root == null || target == null) {
            return "";
        }

        try {

            String rootPath = root.getCanonicalPath();
            String targetPath = target.getCanonicalPath();

            if (targetPath.equals(rootPath)) {
                return "";
            }

            if (!targetPath.startsWith(rootPath)) {
                return "";
            }

            String relative = targetPath.substring(rootPath.length());
            relative = relative.replace('\\', '/');

            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }

            return relative;

        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean deleteRecursively(File file) {

        // A missing file counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }

        if (file.isDirectory()) {

            File[] children = file.listFiles();

            if (children != null) {

                for (File child : children) {
                    // The children's results are ignored. If a child remains, the directory's own
                    // delete fails, and that false is returned.
                    deleteRecursively(child);
                }
            }
        }

        return file.delete();
    }

    public static String formatSize(long bytes) {

        if (bytes < 1024) {
            return bytes + " B";
        }

        // The exponent is the floor of the base-1024 logarithm and picks the unit letter. For
        // example, 1536 gives exponent 1 and "1.5 KB", and 5242880 gives "5.0 MB". The decimal
        // separator follows the default locale.
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        char unit = "KMGTPE".charAt(exponent - 1);

        return String.format(
                "%.1f %sB",
                bytes / Math.pow(1024, exponent),
                unit
        );
    }

    public static String getExtension(String fileName) {

        if (fileName == null) {
            return "";
        }

        int dot = fileName.lastIndexOf('.');

        // A name with no dot, or with its only dot at the start such as ".gitignore", has no
        // extension. "archive.TAR.GZ" gives "gz".
        if (dot <= 0) {
            return "";
        }

        return fileName.substring(dot + 1).toLowerCase();
    }

    public static String getFileIcon(String fileName, boolean directory) {

        // An unknown or missing extension gets the same document icon as "pdf".
        switch (getExtension(fileName)) {
            case "pdf":
                return "📄";

            case "doc":
            case "docx":
            case "txt":
            case "rtf":
            case "odt":
                return "📝";

            case "xls":
            case "xlsx":
            case "csv":
                return "📊";

            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "svg":
            case "webp":
                return "🖼️";

            case "mp3":
            case "wav":
            case "flac":
            case "ogg":
                return "🎵";

            case "mp4":
            case "avi":
            case "mkv":
            case "mov":
            case "webm":
                return "🎬";

            case "zip":
            case "rar":
            case "7z":
            case "tar":
            case "gz":
                return "📦";

            case "exe":
            case "msi":
            case "apk":
            case "dmg":
                return "⚙️";

            case "js":
            case "json":
            case "css":
            case "html":
            case "htm":
            case "java":
            case "py":
                return "💻";

            default:
                return "📄";
        }
    }

    private static boolean containsFile(List<File> folders, File candidate) {

        for (File folder : folders) {

            try {
                // Canonical paths make "a/../b" and "b" compare equal. If resolving fails,
                // absolute paths are compared ignoring case.
                if (folder.getCanonicalPath()
                        .equals(candidate.getCanonicalPath())) {
                    return true;
                }
            } catch (Exception ignored) {
                if (folder.getAbsolutePath()
                        .equalsIgnoreCase(candidate.getAbsolutePath())) {
                    return true;
                }
            }
        }

        return false;
    }
}
