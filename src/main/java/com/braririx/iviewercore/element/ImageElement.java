/*
 * Image element that turns a configured value into the URL it loads, with originalUrl from
 * initialize as the fallback when a value yields no usable URL. setValue normalizes the value into
 * url and passes the trimmed text on to the superclass. collectJoins reports url for caching when
 * caching is on. The other settings are read from XML attributes in the constructor and stay
 * fixed. Until initialize has run, originalUrl is null, so a bad value leaves url null.
 */
package com.braririx.iviewercore.element;

import java.net.URL;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.AttributeUtils;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.UrlUtils;

public final class ImageElement extends Element2 {
    protected String url;
    /**
     * Set only by initialize; every value that yields no usable URL falls back to it.
     */
    protected String originalUrl;
    protected final boolean cacheImage;
    protected final boolean clearOnURLChange;
    protected final boolean showLoadingIndicator;
    protected final long refreshInterval;

    public ImageElement(ImageElement other) {
        super(other);
        this.url = other.url;
        this.originalUrl = other.originalUrl;
        this.cacheImage = other.cacheImage;
        this.clearOnURLChange = other.clearOnURLChange;
        this.showLoadingIndicator = other.showLoadingIndicator;
        this.refreshInterval = other.refreshInterval;
    }

    @Override
    public void setValue(String value) {
        // A null value counts as empty text, which skips parsing and restores originalUrl.
        String trimmed = (value == null ? "" : value.trim());
        URL parsed = null;

        if (!trimmed.isEmpty()) {
            // Values without a known scheme are treated as local file paths
            if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://") && !trimmed.startsWith("file://")) {
                parsed = UrlUtils.toUrl("file://" + trimmed);
            } else {
                parsed = UrlUtils.toUrl(trimmed);
            }
        }

        // When no URL comes back, the fallback is used.
        if (parsed == null) {
            this.url = this.originalUrl;
        } else {
            String external = parsed.toExternalForm();
            this.url = external;
            if (external == null) {
                this.url = this.originalUrl;
            } else if (external.startsWith("file:")) {
                // Strip the scheme so local images are kept as plain paths. An empty authority
                // leaves a single slash after the scheme, as in "file:/sdcard/a.png".
                final int schemeLength = external.startsWith("file://") ? 7 : 5;
                if (this.url.length() > schemeLength) {
                    this.url = this.url.substring(schemeLength);
                } else {
                    this.url = this.originalUrl;
                }
            }
        }

        if (DebugUtils.DEBUG) DebugUtils.logger.log(0,
                "Set new URL for image %s to %s (cache=%b)", this.getJoinName(), Strings.describe(this.url), this.cacheImage);

        // The superclass receives the trimmed text rather than the normalized url, so the value it
        // keeps may still carry a scheme that url no longer has.
        super.setValue(trimmed);
    }

    @Override
    public void initialize(String value) {
        // Null or empty values leave both originalUrl and url untouched.
        if (value == null || value.isEmpty()) return;
        this.originalUrl = value;
        this.setValue(value);
    }

    @Override
    public void collectJoins(Set<String> urls, Set<String> second, Set<String> third) {
        super.collectJoins(urls, second, third);

        // Only the first set receives anything here, and only when url is non-null and caching is
        // on.
        String current = this.url;
        if (current != null && this.cacheImage) urls.add(current);
    }

    @Override
    public Element2 copy() {
        return new ImageElement(this);
    }

    public long getRefreshInterval() {
        return this.refreshInterval;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isCacheImage() {
        return this.cacheImage;
    }

    public boolean isClearOnURLChange() {
        return this.clearOnURLChange;
    }

    public boolean isShowLoadingIndicator() {
        return this.showLoadingIndicator;
    }

    @Override
    public String toString() {
        if (!DebugUtils.DEBUG) return super.toString();

        return String.format("<Image s%d frame=%s url=%s originalURL=%s cacheImage=%b clearOnURLChange=%b showLoadingIndicator=%b refreshInterval=%d>",
                this.joinNumber, this.geometry.frame.toString(), Strings.describe(this.url), Strings.describe(this.originalUrl), this.cacheImage, this.clearOnURLChange, this.showLoadingIndicator, this.refreshInterval);
    }

    public ImageElement(Attributes attributes, Project project, boolean shouldRegister) {
        super(attributes, project, "s", shouldRegister);

        // Caching is on unless noCache is set. The loading indicator defaults to shown and the
        // refresh interval defaults to 0.
        this.cacheImage = !AttributeUtils.getBooleanAttribute(attributes, "noCache", false);
        this.clearOnURLChange = AttributeUtils.getBooleanAttribute(attributes, "clearOnURLChange", false);
        this.showLoadingIndicator = AttributeUtils.getBooleanAttribute(attributes, "downloadIndicator", true);
        this.refreshInterval = AttributeUtils.getLongAttribute(attributes, "refresh", 0);
    }

    @Override
    public String getElementType() {
        return "Image";
    }
}
