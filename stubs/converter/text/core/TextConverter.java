// Stand-in for the simplified-to-traditional Chinese converter converter.text.core, which no
// registry here serves; only the members this app calls. Hands on to opencc4j (ZhConverterUtil).
package converter.text.core;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public final class TextConverter {

    private static final TextConverter INSTANCE = new TextConverter();

    private TextConverter() {
    }

    public static TextConverter getInstance() {
        return INSTANCE;
    }

    /** Converts simplified Chinese to traditional; other characters are left as they are. */
    public String convert(String text) throws IOException {
        return ZhConverterUtil.toTraditional(text);
    }
}
