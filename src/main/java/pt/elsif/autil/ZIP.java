/*
 * Packs a list of files into one zip archive and extracts an archive into a folder, streaming the
 * data through fixed-size buffers. Both methods store their arguments in fields because
 * _dirChecker builds its paths from _location. Failures are logged and swallowed, so callers get
 * no signal that an archive or an extraction is partial.
 */
package pt.elsif.autil;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIP 
{
  /**
   * Read buffer of 2048 bytes used when packing; extraction uses its own 1024-byte buffer.
   */
  private static final int BUFFER = 2048;
  private String[] _files;
  private String _zipFile;
  private String _location;

  public ZIP() 
  {
    
  }

  public void zip(String[] files, String zipFile) 
  {
    _files = files;
    _zipFile = zipFile;
    
    BufferedInputStream origin = null;
    ZipOutputStream out = null;
    try  {
      FileOutputStream dest = new FileOutputStream(_zipFile);
      out = new ZipOutputStream(new BufferedOutputStream(
          dest));
      byte data[] = new byte[BUFFER];

      for(int i = 0; i < _files.length; i++) {
        Log.v("Compress", "Adding: " + _files[i]);
        FileInputStream fi = new FileInputStream(_files[i]);
        origin = new BufferedInputStream(fi, BUFFER);

        // Only the part after the last '/' becomes the entry name, so folders are flattened. Two
        // inputs with the same base name, such as "a/x.txt" and "b/x.txt", make ZipOutputStream
        // throw on the duplicate, which stops the packing.
        ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
        out.putNextEntry(entry);
        int count;

        while ((count = origin.read(data, 0, BUFFER)) != -1) {
          out.write(data, 0, count);
        }
        origin.close();
      }

      out.close();
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      _close(origin);
      _close(out);
    }

  }

  public void unzip(String zipFile, String location) {
    _zipFile = zipFile;
    _location = location;

    // Creates the destination folder itself. Paths are built by plain concatenation, so location
    // must end with a separator, for example "/data/out/".
    _dirChecker("");

    ZipInputStream zin = null;
    FileOutputStream fout = null;
    try  {
      FileInputStream fin = new FileInputStream(_zipFile);
      zin = new ZipInputStream(fin);
      ZipEntry ze = null;
      // The trailing separator stops a sibling folder such as "/data/out2" from passing the prefix
      // test for "/data/out".
      String baseDir = new File(_location).getCanonicalPath() + File.separator;
      while ((ze = zin.getNextEntry()) != null) {
        Log.v("Decompress", "Unzipping " + ze.getName());

        // Ignora entradas cujo caminho sairia da pasta de destino
        if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(baseDir)) {
          // For example, with the destination "/data/out/", an entry named "../x" resolves to
          // "/data/x" and is skipped.
          continue;
        }

        if(ze.isDirectory()) {
          _dirChecker(ze.getName());
        } else {
          // Creates the entry's parent folders first: "a/b/c.txt" creates "a/b/", and a name with
          // no '/' gives an empty string, which means the destination itself.
          _dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf('/') + 1));
          fout = new FileOutputStream(_location + ze.getName());
          byte[] buffer = new byte[1024];
          int count;
          while ((count = zin.read(buffer)) > 0) 
          {
              fout.write(buffer, 0, count);
          }
          zin.closeEntry();
          fout.close();
        }

      }
      zin.close();
    } catch(Exception e) {
      Log.e("Decompress", "unzip", e);
    } finally {
      // Closes fout and zin again in case an exception left them open; _close ignores the
      // IOException from a repeated or failed close.
      _close(fout);
      _close(zin);
    }

  }

  private static void _close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException ignored) {
      }
    }
  }

  private void _dirChecker(String dir) {
    File f = new File(_location + dir);
   
    if(!f.isDirectory()) {
      f.mkdirs();
    }
   
  }
}
