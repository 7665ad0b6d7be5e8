/*
 * Inputs for one download; filePath is a directory when useHeaderName is set, otherwise the file
 * itself.
 */
package app.browser;

public final class DownloadParams {
    public String url;
    public String filePath;
    public boolean useHeaderName;
    public String authToken;
}
