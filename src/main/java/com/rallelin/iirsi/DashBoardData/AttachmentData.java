package com.rallelin.iirsi.DashBoardData;

/**
 * One downloadable attachment of the dashboard. url is the server path (for example
 * "/token_directory/admin/abc.jpeg") and fileType its extension. downloadStatus is 0 when not
 * downloaded, 1 when downloaded and 2 while downloading; progress is the download percentage.
 */
public class AttachmentData
{
    String id;
    String name;
    String description;
    String url;
    String fileName;
    String fileType;
    int progress;
    int downloadStatus;

    public AttachmentData(String id, String name, String description, String url, String fileName,
                          String fileType, int progress, int downloadStatus)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.url = url;
        this.fileName = fileName;
        this.fileType = fileType;
        this.progress = progress;
        this.downloadStatus = downloadStatus;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getUrl()
    {
        return url;
    }

    public String getFileType()
    {
        return fileType;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public int getDownloadStatus()
    {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus)
    {
        this.downloadStatus = downloadStatus;
    }
}
