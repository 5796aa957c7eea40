/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.util;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class ExportCsvUtils {
    /** Writes the title and at most maxLines lines to the response as a CSV attachment; false when that fails. */
    public static boolean exportFile(String fileName, String title, List<String> lines, int maxLines, HttpServletResponse response) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/csv;charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()));
            PrintWriter writer = response.getWriter();
            writer.write(title + "\r\n");
            for (String line : lines.subList(0, Math.min(maxLines, lines.size()))) {
                writer.write(line + "\r\n");
            }
            writer.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
