// Plain stand-in for the Vuze torrent core (DiskManagerFileInfo): a type only.
package org.gudy.azureus2.core3.disk;

public interface DiskManagerFileInfo {
}
