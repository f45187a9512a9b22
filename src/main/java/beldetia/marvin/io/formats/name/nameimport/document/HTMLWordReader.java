/*
 * Removes HTML tags while reading: each span from "<" to ">" is read as one space, so tags
 * separate words, and input ending inside a tag reads as end of input.
 */
package beldetia.marvin.io.formats.name.nameimport.document;

import java.io.IOException;
import java.io.Reader;

public class HTMLWordReader extends WordReader {
    public HTMLWordReader(Reader in) {
        super(in);
    }

    @Override
    int read() throws IOException {
        int data = super.read();
        if(data == '<') {
            do
                data = super.read();
            while(data != '>' && data != -1);
            if(data == -1)
                return -1;
            data = ' ';
        }
        return data;
    }
}
