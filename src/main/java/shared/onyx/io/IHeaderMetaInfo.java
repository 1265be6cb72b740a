package shared.onyx.io;

/**
 * The header of a download or stream, handed on to listeners.
 */
public interface IHeaderMetaInfo {
}
