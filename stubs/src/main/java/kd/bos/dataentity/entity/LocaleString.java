// Stand-in for the platform's multi-language text: one text for every language.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /**
     * One text serves every language, where the platform keeps one per language.
     */
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
