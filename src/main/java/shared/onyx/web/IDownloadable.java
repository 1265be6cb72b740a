package shared.onyx.web;

/**
 * Something being downloaded, handed to an {@link IDownloadableListener}.
 */
public interface IDownloadable {
}
