/*
 * Serves one or more shared folders over HTTP through a Javalin app. It offers a JSON API for
 * listing, downloading, uploading, creating subfolders and deleting, and a server-rendered HTML
 * browser at /share. Each route parses a folder index, asks ShareFolders for that root, and
 * resolves a caller-supplied relative path inside it with resolveInside before touching the disk.
 * Two before-filters gate the /api/share routes on ShareFolders.isShareEnabled. The /share page
 * and the /share/download route test that flag themselves, because those paths fall outside the
 * filters. The HTML page points its links and forms at the JSON endpoints, and upload and mkdir
 * redirect back to the page when the Referer contains "/share".
 */
package javalin.controller;

import api.ShareFolders;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.http.UploadedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controlador para el servicio de compartir archivos en red local
 */
public final class ShareController {

    /**
     * Registers every route on the given app. Each handler re-reads ShareFolders on every request,
     * so the enabled flag and the folder list are not cached in this class.
     */
    public static void registerRoutes(Javalin app) {
        // Gates the bare /api/share path, which is used by the listing and the delete route. The
        // filter below uses the wildcard pattern for sub-routes such as download, upload and
        // mkdir.
        app.before("/api/share", ctx -> {
            if (!ShareFolders.isShareEnabled()) {
                ctx.status(HttpStatus.FORBIDDEN).json(Map.of("status", "disabled", "message", "El servicio de compartir archivos se encuentra cerrado o desactivado por seguridad."));
                // Stops the matched endpoint from running after the 403 body is set; without it
                // the endpoint would still list, write or delete and overwrite the response.
                ctx.skipRemainingHandlers();
            }
        });
        // Same check and body as the filter above, applied to every path under /api/share/.
        app.before("/api/share/*", ctx -> {
            if (!ShareFolders.isShareEnabled()) {
                ctx.status(HttpStatus.FORBIDDEN).json(Map.of("status", "disabled", "message", "El servicio de compartir archivos se encuentra cerrado o desactivado por seguridad."));
                ctx.skipRemainingHandlers();
            }
        });

        // JSON listing of one directory. The query takes folder (the root index) and subpath
        // (relative to that root, empty meaning the root itself).
        app.get("/api/share", ctx -> {
            // A missing or non-numeric folder value becomes 0, so "?folder=abc" lists the first
            // root.
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            String subpath = ctx.queryParam("subpath") != null ? ctx.queryParam("subpath") : "";
            
            File root = ShareFolders.getShareFolder(idx);
            // The listed directory, the relativePath of each entry and currentSubpath are all
            // derived from this resolved File rather than from the raw query string.
            File dir = ShareFolders.resolveInside(root, subpath);
            
            // File.listFiles returns null when dir is not a readable directory. That case is
            // handled below by sending an empty items list instead of failing.
            File[] files = dir.listFiles();
            List<Map<String, Object>> list = new ArrayList<>();
            // SimpleDateFormat is not thread-safe, so a fresh instance per request avoids sharing
            // one across concurrent handlers.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            if (files != null) {
                for (File f : files) {
                    // Hidden entries are dropped here, so they never appear in items and get no
                    // downloadUrl.
                    if (f.isHidden()) continue;
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", f.getName());
                    map.put("isDirectory", f.isDirectory());
                    // Directories report 0 and "-" because File.length has no defined meaning for
                    // a directory.
                    map.put("size", f.isDirectory() ? 0L : f.length());
                    map.put("sizeFormatted", f.isDirectory() ? "-" : ShareFolders.formatSize(f.length()));
                    map.put("lastModified", sdf.format(new Date(f.lastModified())));
                    map.put("extension", f.isDirectory() ? "DIR" : ShareFolders.getExtension(f.getName()));
                    
                    // This path, relative to the same root, is what the download route later
                    // resolves back against root. The folder index in the URL must therefore match
                    // the root used here.
                    String relPath = ShareFolders.relativePath(root, f);
                    map.put("relativePath", relPath);
                    
                    if (!f.isDirectory()) {
                        // Only regular files get a download link. The path is URL-encoded so
                        // characters such as spaces and '&' survive the query string, e.g. "a
                        // b&c.txt" becomes "a+b%26c.txt".
                        map.put("downloadUrl", "/api/share/download?folder=" + idx + "&path=" + urlEncode(relPath));
                    }
                    list.add(map);
                }
            }
            
            // Sort: Directories first, then alphabetical
            list.sort((a, b) -> {
                // Boolean.TRUE.equals yields false rather than throwing if the value were absent
                // or null.
                boolean aDir = Boolean.TRUE.equals(a.get("isDirectory"));
                boolean bDir = Boolean.TRUE.equals(b.get("isDirectory"));
                // Directories sort before files, then names compare case-insensitively. For
                // example, a directory "zeta" comes before a file "Alpha.txt", and "alpha.txt" and
                // "Beta.txt" stay in that order.
                if (aDir && !bDir) return -1;
                if (!aDir && bDir) return 1;
                return String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name")));
            });
            
            // Response shape: folderIndex echoes the parsed index, rootName is the root's last
            // name component, and items holds the sorted entries.
            Map<String, Object> res = new HashMap<>();
            res.put("folderIndex", idx);
            res.put("rootName", root.getName());
            // Recomputed from the resolved directory rather than echoing the subpath parameter, so
            // clients receive the path as ShareFolders sees it.
            res.put("currentSubpath", ShareFolders.relativePath(root, dir));
            res.put("items", list);
            
            ctx.json(res);
        });

        // Download by relative path in the query string; this is the URL form emitted by both the
        // JSON listing and the HTML page.
        app.get("/api/share/download", ctx -> {
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            // With no path the empty string resolves against the root; if that is a directory,
            // sendFile answers 404.
            String path = ctx.queryParam("path") != null ? ctx.queryParam("path") : "";
            File root = ShareFolders.getShareFolder(idx);
            File target = ShareFolders.resolveInside(root, path);
            sendFile(ctx, target);
        });

        // The {fileName} placeholder matches a single path segment, so this form addresses a file
        // by name relative to the chosen root.
        app.get("/api/share/download/{fileName}", ctx -> {
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            File root = ShareFolders.getShareFolder(idx);
            String fileName = ctx.pathParam("fileName");
            File target = ShareFolders.resolveInside(root, fileName);
            sendFile(ctx, target);
        });

        // This path is not under /api/share, so neither before-filter applies. It checks the
        // enabled flag itself and answers with plain text instead of JSON.
        app.get("/share/download/{fileName}", ctx -> {
            if (!ShareFolders.isShareEnabled()) {
                ctx.status(HttpStatus.FORBIDDEN).result("Servicio de compartir desactivado.");
                return;
            }
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            File root = ShareFolders.getShareFolder(idx);
            String fileName = ctx.pathParam("fileName");
            File target = ShareFolders.resolveInside(root, fileName);
            sendFile(ctx, target);
        });

        // Multipart upload into folder/subpath. The HTML page's form posts here with the same
        // query parameters.
        app.post("/api/share/upload", ctx -> {
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            String subpath = ctx.queryParam("subpath") != null ? ctx.queryParam("subpath") : "";
            
            File root = ShareFolders.getShareFolder(idx);
            File targetDir = ShareFolders.resolveInside(root, subpath);
            
            // Missing target directories are created first, so an upload into a subpath that does
            // not exist yet still lands. The boolean result of mkdirs is not checked; a failure
            // shows up later as a copy error.
            if (!targetDir.exists()) targetDir.mkdirs();
            
            // The multipart field must be named "file", matching the input in the page's upload
            // form.
            UploadedFile uploadedFile = ctx.uploadedFile("file");
            if (uploadedFile == null) {
                ctx.status(400).result("No se proporcionó ningún archivo");
                return;
            }
            
            // Only the last name component of the client-supplied filename is kept, e.g.
            // "dir/sub/a.pdf" becomes "a.pdf". A fixed name is used when the client sends none.
            String filename = uploadedFile.filename() != null ? new File(uploadedFile.filename()).getName() : "archivo_compartido";
            Path targetFile = targetDir.toPath().resolve(filename);
            
            try (InputStream content = uploadedFile.content()) {
                // REPLACE_EXISTING makes an upload with an existing name overwrite that file
                // instead of failing.
                Files.copy(content, targetFile, StandardCopyOption.REPLACE_EXISTING);
                
                // Si la petición vino del explorador web, redireccionar de vuelta a él
                String referer = ctx.header("Referer");
                // Browser submissions from the page are sent back to it at the same folder and
                // subpath. Other callers get 201 with JSON describing the stored file.
                if (referer != null && referer.contains("/share")) {
                    ctx.redirect("/share?folder=" + idx + "&subpath=" + urlEncode(subpath));
                } else {
                    Map<String, Object> res = new HashMap<>();
                    res.put("status", "success");
                    res.put("message", "Archivo subido exitosamente");
                    res.put("fileName", filename);
                    // Size is read from disk after the copy, so it reflects the bytes actually
                    // written.
                    res.put("size", Files.size(targetFile));
                    ctx.status(HttpStatus.CREATED).json(res);
                }
            } catch (Exception e) {
                // Any failure during copy, size lookup or redirect ends as a 500 with the
                // exception message as plain text.
                ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).result("Error al guardar archivo: " + e.getMessage());
            }
        });

        // Creates a subfolder under folder/subpath. The page's modal form posts here.
        app.post("/api/share/mkdir", ctx -> {
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            String subpath = ctx.queryParam("subpath") != null ? ctx.queryParam("subpath") : "";
            // The form field is preferred because the HTML modal posts it as a form; the query
            // parameter is a fallback for API callers.
            String folderName = ctx.formParam("folderName") != null ? ctx.formParam("folderName") : ctx.queryParam("folderName");
            
            // Null, empty or whitespace-only names are rejected with 400 before any path is
            // resolved.
            if (folderName == null || folderName.trim().isEmpty()) {
                ctx.status(400).result("Nombre de carpeta no válido");
                return;
            }
            
            // The name is trimmed and cut to its last name component, e.g. " a/b " becomes "b", so
            // one request creates one level under dir.
            folderName = new File(folderName.trim()).getName();
            File root = ShareFolders.getShareFolder(idx);
            File dir = ShareFolders.resolveInside(root, subpath);
            File newFolder = new File(dir, folderName);
            
            // mkdirs returns false when the folder already exists, so reusing an existing name
            // gets the 500 response. A true result redirects browser callers back to the page and
            // returns 201 otherwise.
            if (newFolder.mkdirs()) {
                String referer = ctx.header("Referer");
                if (referer != null && referer.contains("/share")) {
                    ctx.redirect("/share?folder=" + idx + "&subpath=" + urlEncode(subpath));
                } else {
                    ctx.status(HttpStatus.CREATED).json(Map.of("status", "success", "message", "Carpeta creada"));
                }
            } else {
                ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).json(Map.of("status", "error", "message", "No se pudo crear la carpeta"));
            }
        });

        // Deletes the file or directory at path under the chosen root, recursively for
        // directories.
        app.delete("/api/share", ctx -> {
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            String path = ctx.queryParam("path") != null ? ctx.queryParam("path") : "";
            
            File root = ShareFolders.getShareFolder(idx);
            File target = ShareFolders.resolveInside(root, path);
            
            // When the resolved target equals the root File, deletion is refused with 400 so the
            // shared folder itself is kept.
            if (target.equals(root)) {
                ctx.status(400).json(Map.of("status", "error", "message", "No se puede eliminar la carpeta raíz compartida"));
                return;
            }
            
            // A missing target yields 404 before deleteRecursively is called.
            if (!target.exists()) {
                ctx.status(HttpStatus.NOT_FOUND).json(Map.of("status", "error", "message", "Elemento no encontrado"));
                return;
            }
            
            // The boolean from deleteRecursively alone decides between 200 and 500.
            boolean deleted = ShareFolders.deleteRecursively(target);
            if (deleted) {
                ctx.json(Map.of("status", "success", "message", "Elemento eliminado"));
            } else {
                ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).json(Map.of("status", "error", "message", "No se pudo eliminar"));
            }
        });

        // HTML file browser. It renders the listing, folder tabs, breadcrumb, upload form,
        // new-folder modal and a file table in one string.
        app.get("/share", ctx -> {
            // When sharing is disabled, a static notice page is returned with the default status
            // rather than 403, so a browser shows it normally.
            if (!ShareFolders.isShareEnabled()) {
                ctx.contentType("text/html").result(
                    "<!DOCTYPE html>\n" +
                    "<html lang='es'>\n" +
                    "<head>\n" +
                    "<meta charset='UTF-8'>\n" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0'>\n" +
                    "<title>Servicio Desactivado - iSypos</title>\n" +
                    "<style>\n" +
                    "  body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: #f1f5f9; display: flex; align-items: center; justify-content: center; height: 100vh; margin: 0; color: #334155; }\n" +
                    "  .card { background: #ffffff; padding: 40px; border-radius: 16px; box-shadow: 0 10px 25px rgba(0,0,0,0.06); text-align: center; max-width: 480px; border: 1px solid #e2e8f0; }\n" +
                    "  .icon { font-size: 54px; margin-bottom: 15px; }\n" +
                    "  h2 { margin: 0 0 10px 0; color: #0f172a; font-size: 22px; }\n" +
                    "  p { font-size: 14px; line-height: 1.6; color: #64748b; margin: 0 0 20px 0; }\n" +
                    "  .badge { display: inline-block; background: #fee2e2; color: #b91c1c; padding: 6px 14px; border-radius: 20px; font-weight: 600; font-size: 13px; }\n" +
                    "</style>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<div class='card'>\n" +
                    "  <div class='icon'>🔒</div>\n" +
                    "  <h2>Compartir Archivos Desactivado</h2>\n" +
                    "  <p>Por motivos de seguridad y privacidad, el servicio de compartir archivos en la red local se encuentra <b>cerrado / apagado</b>.</p>\n" +
                    "  <div class='badge'>Servicio Inactivo</div>\n" +
                    "  <p style='margin-top: 20px; font-size: 12px; color: #94a3b8;'>Para activarlo, abra iSypos en el equipo principal y active el servicio en el módulo de Compartir Archivos.</p>\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>"
                );
                // Stops before any folder lookup, so nothing from the share roots is read while
                // disabled.
                return;
            }
            int idx = parseIntOrDefault(ctx.queryParam("folder"), 0);
            String subpath = ctx.queryParam("subpath") != null ? ctx.queryParam("subpath") : "";
            
            List<File> roots = ShareFolders.getShareFolders();
            // Unlike the API routes, the index is clamped here: folder=5 with two roots shows root
            // 0.
            if (idx < 0 || idx >= roots.size()) idx = 0;
            File root = roots.get(idx);
            File dir = ShareFolders.resolveInside(root, subpath);
            // This normalized subpath drives the breadcrumb, the upload and mkdir form targets and
            // the parent-level link.
            String currentSubpath = ShareFolders.relativePath(root, dir);
            
            File[] files = dir.listFiles();
            // A shorter day-first format than the JSON listing. It is again per request because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            
            // Names inserted into markup go through escapeHtml and paths in URLs through
            // urlEncode; the CSS and static text are fixed.
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>\n<html lang='es'>\n<head>\n")
              .append("<meta charset='UTF-8'>\n<meta name='viewport' content='width=device-width, initial-scale=1.0'>\n")
              .append("<title>iSypos - Compartir Archivos en Red</title>\n<style>\n")
              .append("  :root { --primary: #1e3c72; --primary-hover: #162b53; --accent: #3498db; --bg: #f4f6f9; --card: #ffffff; --text: #2c3e50; --border: #e2e8f0; }\n")
              .append("  * { box-sizing: border-box; }\n")
              .append("  body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; background: var(--bg); margin: 0; padding: 20px; color: var(--text); }\n")
              .append("  .container { max-width: 980px; margin: 0 auto; background: var(--card); border-radius: 14px; box-shadow: 0 8px 30px rgba(0,0,0,0.06); overflow: hidden; border: 1px solid var(--border); }\n")
              .append("  .header { background: linear-gradient(135deg, #1e3c72 0%, #2a5298 100%); color: #fff; padding: 25px 30px; display: flex; justify-content: space-between; align-items: center; flex-wrap: wrap; gap: 15px; }\n")
              .append("  .header h1 { margin: 0; font-size: 22px; font-weight: 700; display: flex; align-items: center; gap: 10px; }\n")
              .append("  .status-badge { display: inline-flex; align-items: center; gap: 6px; background: rgba(46, 204, 113, 0.2); border: 1px solid #2ecc71; color: #2ecc71; padding: 4px 12px; border-radius: 20px; font-size: 13px; font-weight: 600; }\n")
              .append("  .pulse { width: 8px; height: 8px; border-radius: 50%; background: #2ecc71; box-shadow: 0 0 8px #2ecc71; }\n")
              .append("  .folder-tabs { display: flex; background: #eaeff5; padding: 8px 15px; border-bottom: 1px solid var(--border); overflow-x: auto; gap: 8px; }\n")
              .append("  .folder-tab { padding: 8px 16px; border-radius: 8px; text-decoration: none; font-size: 13px; font-weight: 600; color: #4b5563; background: transparent; transition: all 0.2s; white-space: nowrap; display: flex; align-items: center; gap: 6px; }\n")
              .append("  .folder-tab:hover { background: #dce4ee; color: #111827; }\n")
              .append("  .folder-tab.active { background: #fff; color: var(--primary); box-shadow: 0 2px 6px rgba(0,0,0,0.06); }\n")
              .append("  .content { padding: 25px 30px; }\n")
              .append("  .breadcrumb { display: flex; align-items: center; flex-wrap: wrap; gap: 6px; margin-bottom: 20px; font-size: 14px; background: #f8fafc; padding: 10px 15px; border-radius: 8px; border: 1px solid var(--border); }\n")
              .append("  .breadcrumb a { color: var(--accent); text-decoration: none; font-weight: 600; }\n")
              .append("  .breadcrumb a:hover { text-decoration: underline; }\n")
              .append("  .breadcrumb-sep { color: #94a3b8; }\n")
              .append("  .actions-bar { display: grid; grid-template-columns: 1fr auto auto; gap: 10px; margin-bottom: 25px; align-items: stretch; }\n")
              .append("  .upload-box { border: 2px dashed #93c5fd; border-radius: 10px; padding: 12px 20px; text-align: center; background: #eff6ff; display: flex; align-items: center; justify-content: center; }\n")
              .append("  .upload-box input[type='file'] { display: none; }\n")
              .append("  .btn { display: inline-flex; align-items: center; justify-content: center; gap: 6px; padding: 10px 18px; background: var(--accent); color: #fff; border-radius: 8px; text-decoration: none; font-weight: 600; cursor: pointer; border: none; font-size: 14px; transition: all 0.2s; }\n")
              .append("  .btn:hover { background: #2563eb; transform: translateY(-1px); }\n")
              .append("  .btn-secondary { background: #64748b; }\n")
              .append("  .btn-secondary:hover { background: #475569; }\n")
              .append("  .btn-download { padding: 6px 14px; background: #10b981; font-size: 13px; border-radius: 6px; }\n")
              .append("  .btn-download:hover { background: #059669; }\n")
              .append("  table { width: 100%; border-collapse: collapse; margin-top: 5px; }\n")
              .append("  th { text-align: left; padding: 12px 14px; background: #f8fafc; border-bottom: 2px solid var(--border); font-size: 13px; color: #64748b; text-transform: uppercase; letter-spacing: 0.5px; }\n")
              .append("  td { padding: 14px; border-bottom: 1px solid #f1f5f9; font-size: 14px; vertical-align: middle; }\n")
              .append("  tr:hover { background: #f8fafc; }\n")
              .append("  .file-link { text-decoration: none; color: var(--text); font-weight: 600; display: flex; align-items: center; gap: 10px; }\n")
              .append("  .file-link:hover { color: var(--accent); }\n")
              .append("  .folder-link { color: #1e3c72; }\n")
              .append("  .file-icon { font-size: 20px; }\n")
              .append("  .badge { display: inline-block; padding: 3px 10px; border-radius: 12px; background: #e2e8f0; font-size: 12px; color: #475569; font-weight: 500; }\n")
              .append("  .badge-dir { background: #e0f2fe; color: #0369a1; }\n")
              .append("  .empty { text-align: center; padding: 50px 20px; color: #94a3b8; font-size: 15px; }\n")
              .append("  .modal { display: none; position: fixed; z-index: 1000; left: 0; top: 0; width: 100%; height: 100%; background: rgba(0,0,0,0.5); backdrop-filter: blur(2px); }\n")
              .append("  .modal-content { background: #fff; margin: 15% auto; padding: 25px; border-radius: 12px; max-width: 400px; box-shadow: 0 10px 25px rgba(0,0,0,0.2); }\n")
              .append("  .modal h3 { margin: 0 0 15px 0; }\n")
              .append("  .form-input { width: 100%; padding: 10px; border: 1px solid var(--border); border-radius: 6px; font-size: 14px; margin-bottom: 15px; }\n")
              .append("</style>\n</head>\n<body>\n")
            
              .append("<div class='container'>\n")
              .append("  <div class='header'>\n")
              .append("    <div>\n")
              .append("      <h1>📁 iSypos Red Local</h1>\n")
              .append("      <p style='margin: 4px 0 0 0; opacity: 0.85; font-size: 13px;'>Archivos compartidos en el punto de venta</p>\n")
              .append("    </div>\n")
              .append("    <div class='status-badge'><div class='pulse'></div> SERVICIO ACTIVO</div>\n")
              .append("  </div>\n");
              
            // Tabs de Carpetas compartidas
            if (roots.size() > 1) {
                // Tabs appear only with more than one root. Each tab links with the folder index
                // alone, so switching roots returns to that root's top level.
                sb.append("  <div class='folder-tabs'>\n");
                for (int i = 0; i < roots.size(); i++) {
                    File rf = roots.get(i);
                    // The tab for the current index gets the extra "active" class.
                    String activeClass = i == idx ? " active" : "";
                    sb.append("    <a href='/share?folder=").append(i).append("' class='folder-tab").append(activeClass).append("'>🗂️ ")
                      .append(escapeHtml(rf.getName().isEmpty() ? rf.getAbsolutePath() : rf.getName())).append("</a>\n");
                }
                sb.append("  </div>\n");
            }
            
            sb.append("  <div class='content'>\n");
            
            // Breadcrumb
            sb.append("    <div class='breadcrumb'>\n")
              .append("      <span>📍 </span>\n")
              .append("      <a href='/share?folder=").append(idx).append("'>🏠 ").append(escapeHtml(root.getName().isEmpty() ? "Raíz" : root.getName())).append("</a>\n");
            
            // The breadcrumb links each segment to its cumulative path and shows the last one in
            // bold. For example, "a/b/c" gives links for "a" and "a/b", then bold "c".
            if (!currentSubpath.isEmpty()) {
                // Splitting on '/' assumes relativePath uses forward slashes as separators.
                String[] parts = currentSubpath.split("/");
                String accPath = "";
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) accPath += "/";
                    accPath += parts[i];
                    sb.append("      <span class='breadcrumb-sep'>/</span>\n");
                    if (i == parts.length - 1) {
                        sb.append("      <b>").append(escapeHtml(parts[i])).append("</b>\n");
                    } else {
                        sb.append("      <a href='/share?folder=").append(idx).append("&subpath=").append(urlEncode(accPath)).append("'>")
                          .append(escapeHtml(parts[i])).append("</a>\n");
                    }
                }
            }
            sb.append("    </div>\n");
            
            // Action Bar (Upload & Mkdir)
            sb.append("    <div class='actions-bar'>\n")
              .append("      <div class='upload-box'>\n")
              .append("        <form id='upForm' action='/api/share/upload?folder=").append(idx).append("&subpath=").append(urlEncode(currentSubpath)).append("' method='post' enctype='multipart/form-data'>\n")
              .append("          <label for='fileInput' class='btn'>📤 Subir Archivo aquí</label>\n")
              .append("          <input type='file' id='fileInput' name='file' onchange='document.getElementById(\"upForm\").submit();'>\n")
              .append("        </form>\n")
              .append("      </div>\n")
              .append("      <button class='btn btn-secondary' onclick='document.getElementById(\"modalFolder\").style.display=\"block\"'>📁 + Nueva Carpeta</button>\n");
            
            // The parent link is shown only below the root. "a/b/c" has its last slash at 3 and
            // goes to "a/b", while "a" has none (-1) and goes to "" (the root).
            if (!currentSubpath.isEmpty()) {
                String parentSub = "";
                int lastSlash = currentSubpath.lastIndexOf('/');
                if (lastSlash > 0) {
                    parentSub = currentSubpath.substring(0, lastSlash);
                }
                // The parent subpath is URL-encoded like the other links; an empty value lands on
                // the root.
                sb.append("      <a href='/share?folder=").append(idx).append("&subpath=").append(urlEncode(parentSub)).append("' class='btn btn-secondary'>⬆️ Subir Nivel</a>\n");
            }
            
            sb.append("    </div>\n");
            
            // Modal Crear Carpeta
            sb.append("    <div id='modalFolder' class='modal'>\n")
              .append("      <div class='modal-content'>\n")
              .append("        <h3>📁 Crear Nueva Subcarpeta</h3>\n")
              .append("        <form action='/api/share/mkdir?folder=").append(idx).append("&subpath=").append(urlEncode(currentSubpath)).append("' method='post'>\n")
              .append("          <input type='text' name='folderName' class='form-input' placeholder='Nombre de la carpeta' required autofocus>\n")
              .append("          <div style='display:flex; justify-content:flex-end; gap:8px;'>\n")
              .append("            <button type='button' class='btn btn-secondary' onclick='document.getElementById(\"modalFolder\").style.display=\"none\"'>Cancelar</button>\n")
              .append("            <button type='submit' class='btn'>Crear</button>\n")
              .append("          </div>\n")
              .append("        </form>\n")
              .append("      </div>\n")
              .append("    </div>\n");
            
            // Tabla de Archivos
            if (files != null && files.length > 0) {
                // Directories and files are split and each group sorted case-insensitively, giving
                // the same order as the JSON listing's comparator.
                List<File> directories = new ArrayList<>();
                List<File> regularFiles = new ArrayList<>();
                
                for (File f : files) {
                    // Hidden entries are skipped, matching the JSON listing.
                    if (f.isHidden()) continue;
                    if (f.isDirectory()) directories.add(f);
                    else regularFiles.add(f);
                }
                
                Collections.sort(directories, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
                Collections.sort(regularFiles, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
                
                sb.append("    <table>\n      <thead>\n")
                  .append("        <tr>\n          <th>Nombre</th>\n")
                  .append("          <th>Tamaño</th>\n          <th>Modificado</th>\n")
                  .append("          <th style='text-align: right;'>Acción</th>\n        </tr>\n")
                  .append("      </thead>\n      <tbody>\n");
                
                // Directorios
                for (File f : directories) {
                    // Folder rows link back into this page with the folder's relative path as
                    // subpath, once on the name and once on the Open button.
                    String relP = ShareFolders.relativePath(root, f);
                    String dateStr = sdf.format(new Date(f.lastModified()));
                    sb.append("        <tr>\n")
                      .append("          <td><a href='/share?folder=").append(idx).append("&subpath=").append(urlEncode(relP)).append("' class='file-link folder-link'><span class='file-icon'>📁</span><b>").append(escapeHtml(f.getName())).append("/</b></a></td>\n")
                      .append("          <td><span class='badge badge-dir'>Carpeta</span></td>\n")
                      .append("          <td style='color: #64748b;'>").append(dateStr).append("</td>\n")
                      .append("          <td style='text-align: right;'><a href='/share?folder=").append(idx).append("&subpath=").append(urlEncode(relP)).append("' class='btn btn-secondary' style='padding:6px 12px; font-size:12px;'>Abrir 📂</a></td>\n")
                      .append("        </tr>\n");
                }
                
                // Ficheros Normales
                for (File f : regularFiles) {
                    String relP = ShareFolders.relativePath(root, f);
                    // The icon string from getFileIcon is appended without escaping, unlike the
                    // file name.
                    String icon = ShareFolders.getFileIcon(f.getName(), false);
                    // Size text comes from ShareFolders.formatSize, the same helper used for
                    // sizeFormatted in the JSON listing.
                    String sizeStr = ShareFolders.formatSize(f.length());
                    String dateStr = sdf.format(new Date(f.lastModified()));
                    
                    // IMPORTANTE: El enlace apunta al Endpoint directo de descarga de API
                    sb.append("        <tr>\n")
                      .append("          <td><div class='file-link'><span class='file-icon'>").append(icon).append("</span><span>").append(escapeHtml(f.getName())).append("</span></div></td>\n")
                      .append("          <td><span class='badge'>").append(sizeStr).append("</span></td>\n")
                      .append("          <td style='color: #64748b;'>").append(dateStr).append("</td>\n")
                      .append("          <td style='text-align: right;'><a href='/api/share/download?folder=").append(idx).append("&path=").append(urlEncode(relP)).append("' class='btn btn-download'>⬇️ Descargar</a></td>\n")
                      .append("        </tr>\n");
                }
                
                // Closes the table once both groups have been written.
                sb.append("      </tbody>\n    </table>\n");
                
                // If every entry was hidden, the table header is still emitted and this
                // empty-folder message follows it.
                if (directories.isEmpty() && regularFiles.isEmpty()) {
                    sb.append("    <div class='empty'>📁 Esta carpeta está vacía actualmente.</div>\n");
                }
            } else {
                // Covers a null listing (unreadable or non-directory path) and a directory with no
                // entries.
                sb.append("    <div class='empty'>📁 Esta carpeta está vacía actualmente.</div>\n");
            }
            
            sb.append("  </div>\n</div>\n</body>\n</html>");
            // The whole page is sent at once as text/html.
            ctx.contentType("text/html").result(sb.toString());
        });
    }

    /**
     * Streams one regular file as an attachment. A null, missing or directory target gets 404
     * before any header is set.
     */
    private static void sendFile(Context ctx, File target) {
        if (target == null || !target.exists() || target.isDirectory()) {
            ctx.status(HttpStatus.NOT_FOUND).result("Archivo no encontrado o es un directorio");
            return;
        }
        try {
            // probeContentType returns null when the type cannot be determined, so a generic
            // binary type is used in that case.
            String contentType = Files.probeContentType(target.toPath());
            if (contentType == null) contentType = "application/octet-stream";
            ctx.contentType(contentType);
            // Forzar el encabezado Content-Disposition adecuado para la descarga
            ctx.header("Content-Disposition", "attachment; filename=\"" + target.getName() + "\"");
            // Content-Length is taken from File.length at this moment, before the stream is
            // opened.
            ctx.header("Content-Length", String.valueOf(target.length()));
            // The open stream is handed to Javalin, which writes it as the response body after the
            // handler returns.
            ctx.result(new FileInputStream(target));
        } catch (Exception e) {
            // Failures from type probing or opening the file become a 500 with the exception
            // message.
            ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).result("Error al descargar archivo: " + e.getMessage());
        }
    }

    /**
     * Returns 0 for null or any unparsable value. Examples: "2" gives 2, "x" gives 0, and "-1"
     * gives -1, which only the /share page clamps.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses form encoding, so "/" becomes "%2F" and a space becomes "+". For example, "docs/a b"
     * becomes "docs%2Fa+b"; null becomes "".
     */
    private static String urlEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the raw value is inserted unchanged.
            return value;
        }
    }

    /**
     * Replaces "&" first so the ampersands of entities added afterwards are not escaped again,
     * e.g. "a<b&c" becomes "a&lt;b&amp;c". Null becomes "".
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
}
