package io.github.mivivia.iptvboss.utils.requests;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DropboxUrlNormalizerTest {

    @Test
    void dropboxShareLinksBecomeDirectDownloadsAndOtherLinksPassUnchanged() {
        // Surrounding spaces are trimmed and dl=0 becomes dl=1.
        assertEquals("https://www.dropbox.com/s/abc/guide.xml?dl=1",
                DropboxUrlNormalizer.normalize(" https://www.dropbox.com/s/abc/guide.xml?dl=0 "));
        // raw=1 and the fragment are dropped, the other parameters keep their order, and dl=1 goes
        // last.
        assertEquals("https://www.dropbox.com/scl/fi/xyz/guide.xml.gz?rlkey=k1&st=s2&dl=1",
                DropboxUrlNormalizer.normalize("https://www.dropbox.com/scl/fi/xyz/guide.xml.gz?rlkey=k1&raw=1&st=s2&dl=0#top"));
        // A link with no dl parameter gets dl=1 added.
        assertEquals("https://dropbox.com/s/abc/guide.xml?dl=1", DropboxUrlNormalizer.normalize("https://dropbox.com/s/abc/guide.xml"));

        // Other hosts are left alone even when they carry dl=0.
        assertEquals("http://127.0.0.1:8080/guide.xml?dl=0", DropboxUrlNormalizer.normalize("http://127.0.0.1:8080/guide.xml?dl=0"));
        // A host that only ends in "dropbox.com" is not treated as Dropbox.
        assertEquals("https://notdropbox.com/s/guide.xml", DropboxUrlNormalizer.normalize("https://notdropbox.com/s/guide.xml"));
        assertEquals("https://dl.dropboxusercontent.com/s/abc/guide.xml",
                DropboxUrlNormalizer.normalize("https://dl.dropboxusercontent.com/s/abc/guide.xml"));
        assertEquals("not a url", DropboxUrlNormalizer.normalize("not a url"));
        assertNull(DropboxUrlNormalizer.normalize(null));
    }
}
