// Stand-in for Pixelmon's repackaged SnakeYAML Yaml: hands every call on to org.yaml.snakeyaml.Yaml.
package info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

public class Yaml {
    private final org.yaml.snakeyaml.Yaml yaml = new org.yaml.snakeyaml.Yaml();

    public <T> T load(String text) { return yaml.load(text); }
    public <T> T load(InputStream in) { return yaml.load(in); }
    public <T> T load(Reader in) { return yaml.load(in); }
    public <T> T loadAs(String text, Class<T> type) { return yaml.loadAs(text, type); }
    public <T> T loadAs(InputStream in, Class<T> type) { return yaml.loadAs(in, type); }
    public <T> T loadAs(Reader in, Class<T> type) { return yaml.loadAs(in, type); }
    public String dump(Object data) { return yaml.dump(data); }
    public void dump(Object data, Writer out) { yaml.dump(data, out); }
}
