package tools;

import java.io.File;

/**
 * Writes program N's resource archive, res.0, res.1, ..., into the folder given. Each group is
 * the table entry that GameApp.loadResource reads by id; a group's values are read by index.
 */
public final class Archive
{
    // Group ids run from 0 to 27
    static final int GROUPS = 28;

    public static void main(String[] args) throws Exception
    {
        ArchiveWriter archive = new ArchiveWriter();
        for (int id = 0; id < GROUPS; ++id)
            archive.group();
        archive.writeTo(new File(args[0]), "res", 4096);
    }
}
