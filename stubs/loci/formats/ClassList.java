/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Reads class names, one a line, from a resource beside this class.
 */
package loci.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/* =========================================================================================================== */
public class ClassList<T>
{
    private final List<Class<? extends T>> classes = new ArrayList<>();

    /* =========================================================================================================== */
    public ClassList(String file, Class<T> base) throws IOException, ClassNotFoundException
    {
        // Blank lines and lines starting with # are passed over.
        InputStream stream = ClassList.class.getResourceAsStream(file);
        if (stream == null)
        {
            throw new IOException(file + " not found beside " + ClassList.class.getName());
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                {
                    classes.add(Class.forName(line).asSubclass(base));
                }
            }
        }
    }

    public List<Class<? extends T>> getClasses()
    {
        return classes;
    }
}
