/*
 * Callbacks a download reports to for progress, received header metadata, completion, errors and
 * cancellation; all but the header callback pass the IDownloadable involved.
 */
package shared.onyx.web;

import shared.onyx.io.IHeaderMetaInfo;

public interface IDownloadableListener {
	void onDownloadProgress(int progress, IDownloadable file);
	void onDownloadHeaderReceived(IHeaderMetaInfo headerInfo);
	void onDownloadFinished(IDownloadable file);
	void onError(String message, boolean usingCache, IDownloadable file);
	void onCancel(IDownloadable file);
}
