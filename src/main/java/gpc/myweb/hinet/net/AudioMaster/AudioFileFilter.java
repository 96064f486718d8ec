package gpc.myweb.hinet.net.AudioMaster;

import java.io.File;
import java.io.FilenameFilter;

public final class AudioFileFilter
    implements FilenameFilter
{
    String keyword;

    public AudioFileFilter()
    {
        keyword = null;
    }

    @Override
    public final boolean accept(File file, String s)
    {
        boolean flag;
        File file1;

        flag = true;

        // there is physical file
        file1 = new File((new StringBuilder(String.valueOf(file.getAbsolutePath()))).append("/").append(s).toString());
        // Readable non-empty directories are accepted so the scan can descend; the keyword filters
        // files only.
        if (!file1.isFile() ||
            !file1.canRead() ||
            file1.length() <= 0L ||
            (keyword != null && !s.toLowerCase().contains(keyword))) { 
            if (file1.isDirectory() &&
                file1.canRead() &&
                file1.listFiles().length > 0)
                return flag;
            return false;
        }
        // Extensions are compared case-insensitively, so SONG.MP3 passes.
        if (s == null || s.length() == 0)
            flag = false;
        else if(!s.toLowerCase().endsWith(".mp3") && !s.toLowerCase().endsWith(".flac")
            && !s.toLowerCase().endsWith(".wav" )
            && !s.toLowerCase().endsWith(".ape" )
            && !s.toLowerCase().endsWith(".amr" )
            && !s.toLowerCase().endsWith(".cue" ) )
            return false;
        return flag;
    }
}
