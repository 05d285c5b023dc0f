/*
 * Serves one accepted socket as a small HTTP file server running on its own thread. run reads the
 * raw request and splits out the method, the URL-decoded path and a header map. For GET or HEAD it
 * picks the file to serve, either by name from the list in multi-file mode or the fixed file, and
 * then calls sendFile. sendFile builds the status line and headers in the response field from the
 * file extension and any Range header, writes them, and for GET streams the body in chunks sized
 * by chunkFactor. Every path out of run ends by closing the socket.
 */
package app.server;

import android.annotation.SuppressLint;

import app.disk.volume.FsEntry;
import app.storage.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class ClientHandler extends Thread{

    public Socket socket = null;
    /**
     * Collects the status line and headers that sendFile writes; sendFile appends to it, except in
     * the 416 case, where it is replaced.
     */
    public String response = "";
    public String protocol = "HTTP/1.1";
    public String headers = null;
    public String request = null;
    public long fileLength = 0;
    /**
     * Body length chosen by sendFile; zero means only the header block is written.
     */
    public long bytesToSend = 0;
    public FsEntry file = null;
    /**
     * Sets the body buffer size: sendFile allocates chunkFactor * 20 bytes, so 100 gives 2000-byte
     * chunks.
     */
    public int chunkFactor = 0;
    public ArrayList<FsEntry> files = null;
    /**
     * When true, run looks up the requested name in files and overwrites file; when false, file is
     * served only if the path names it.
     */
    public boolean multiFile = false;

    public ClientHandler(Socket socket, FsEntry file, int chunkFac, ArrayList<FsEntry> files, boolean multiFile)
    {
        this.socket = socket;
        this.file = file;
        chunkFactor = chunkFac;
        this.files = files;
        this.multiFile = multiFile;
    }

    public void closeSocket()
    {
        // A null socket makes this a no-op; otherwise the output stream is closed before the
        // socket, and any IOException is ignored.
        if(socket == null)
            return;

        try{
            socket.getOutputStream().close();
            socket.close();
        }
        catch (IOException e) { }
    }

    @SuppressLint("DefaultLocale")
    public void sendFile(HashMap<String, String> headers, String method) throws IOException
    {
        String mimeType;
        String extension;

        // The extension counts only if the last dot comes after the last path separator:
        // "MOVIE.MP4" gives "mp4", while "dir.v/clip" has its dot at 3 and its slash at 5, so it
        // gives "" and stays text/plain.
        int dotIndex = file.getName().lastIndexOf('.');
        if (dotIndex > Math.max(file.getName().lastIndexOf('/'), file.getName().lastIndexOf('\\')))
            extension = file.getName().substring(dotIndex + 1).toLowerCase();
        else
            extension = "";

        //Specified file type is not a pre-defined one
        mimeType = "Content-Type: text/plain\r\n"; //Default to text

        // Each header line carries its own CRLF so it can be appended directly to the response.
        if (extension.equals("htm") || extension.equals("html"))
            mimeType = "Content-Type: text/html\r\n";
        else if (extension.equals("mp4"))
            mimeType = "Content-Type: video/mp4\r\n";
        else if (extension.equals("avi"))
            mimeType = "Content-Type: video/x-msvideo\r\n";
        else if (extension.equals("mkv"))
            mimeType = "Content-Type: video/x-matroska\r\n";
        else if (extension.equals("wmv"))
            mimeType = "Content-Type: video/x-ms-wmv\r\n";
        else if (extension.equals("flv"))
            mimeType = "Content-Type: video/x-flv\r\n";
        else if (extension.equals("mov"))
            mimeType = "Content-Type: video/quicktime\r\n";
        else if (extension.equals("mpg") || extension.equals("mpeg"))
            mimeType = "Content-Type: video/mpeg\r\n";
        else if (extension.equals("m4v"))
            mimeType = "Content-Type: video/x-m4v\r\n";
        else if (extension.equals("webm"))
            mimeType = "Content-Type: video/webm\r\n";
        else if (extension.equals("3gp"))
            mimeType = "Content-Type: video/3gpp\r\n";
        else if (extension.equals("ts"))
            mimeType = "Content-Type: video/mp2t\r\n";
        else if (extension.equals("mp3"))
            mimeType = "Content-Type: audio/mpeg\r\n";
        else if (extension.equals("flac"))
            mimeType = "Content-Type: audio/flac\r\n";
        else if (extension.equals("ogg"))
            mimeType = "Content-Type: audio/ogg\r\n";
        else if (extension.equals("wav"))
            mimeType = "Content-Type: audio/x-wav\r\n";
        else if (extension.equals("mid"))
            mimeType = "Content-Type: audio/midi\r\n";
        else if (extension.equals("m4a"))
            mimeType = "Content-Type: audio/m4a\r\n";
        else if (extension.equals("jpg") || extension.equals("jpeg"))
            mimeType = "Content-Type: image/jpeg\r\n";
        else if (extension.equals("png"))
            mimeType = "Content-Type: image/png\r\n";
        else if (extension.equals("bmp"))
            mimeType = "Content-Type: image/bmp\r\n";
        else if (extension.equals("gif"))
            mimeType = "Content-Type: image/gif\r\n";
        else if (extension.equals("tiff"))
            mimeType = "Content-Type: image/tiff\r\n";
        else if (extension.equals("pdf"))
            mimeType = "Content-Type: application/pdf\r\n";
        else if (extension.equals("txt"))
            mimeType = "Content-Type: text/plain\r\n";
        else if (extension.equals("zip"))
            mimeType = "Content-Type: application/zip\r\n";
        else if (extension.equals("tar"))
            mimeType = "Content-Type: application/x-tar\r\n";
        else if (extension.equals("doc"))
            mimeType = "Content-Type: application/msword\r\n";
        else if (extension.equals("ppt"))
            mimeType = "Content-Type: application/vnd.ms-powerpoint\r\n";
        else if (extension.equals("xls"))
            mimeType = "Content-Type: application/vnd.ms-excel\r\n";
        else if (extension.equals("apk"))
            mimeType = "Content-Type: application/vnd.android.package-archive\r\n";

        // isVideo is used only when no Range header is present, where it turns a 200 into a 406.
        boolean isVideo = extension.equals("avi") ||
                extension.equals("mkv") ||
                extension.equals("mov") ||
                extension.equals("mpg") ||
                extension.equals("mpeg") ||
                extension.equals("flv") ||
                extension.equals("wmv") ||
                extension.equals("mp4") ||
                extension.equals("m4v") ||
                extension.equals("webm") ||
                extension.equals("3gp") ||
                extension.equals("ts");

        //-1 represents the end of the file (determine it programmatically)
        long rangeStart = 0;
        long rangeEnd = -1;
        String rangeHeader = headers.get("Range"); //Fetch the "range" header field

        // "bytes=500-" gives start 500, and the empty end fails to parse, so the end stays -1 and
        // is later clamped to the last byte.
        if(rangeHeader != null && rangeHeader.startsWith("bytes="))
        {   //Lets us know the content range requested
            rangeHeader = rangeHeader.substring("bytes=".length());

            int dashIndex = rangeHeader.indexOf('-');

            // Digits are required before the dash, so a suffix form such as "bytes=-500" keeps
            // start 0 and end -1 and is served as the whole file with 206.
            if (dashIndex > 0) {
                try {
                    rangeStart = Long.parseLong(rangeHeader.substring(0, dashIndex));

                    try {
                        rangeEnd = Long.parseLong(rangeHeader.substring(dashIndex + 1));
                    } catch (NumberFormatException ignored) {}

                } catch (NumberFormatException e1) {
                    // A non-numeric start falls back to 0, but the request still counts as ranged.
                    rangeStart = 0;
                }
            }
        }

        fileLength = file.getLength();

        // Any Range header gives 206, or 416 when it starts past the end, even one that does not
        // start with "bytes=".
        if(rangeHeader != null && rangeStart >= 0)
        {
            response += protocol + " 206 Partial Content\r\n";
            response += "Accept-Ranges: bytes\r\n";

            // When the start is at or past the end, the range cannot be satisfied: bytesToSend
            // stays 0, so no body follows.
            if (rangeStart >= fileLength)
                response = protocol + " 416 Range Not Satisfiable\r\nContent-Range: bytes */" + fileLength + "\r\n";
            else
            {
                // For a 1000-byte file, "bytes=200-299" gives 100 bytes and "Content-Range: bytes
                // 200-299/1000"; an end of 5000 or below the start is clamped to 999.
                if (rangeEnd < rangeStart || rangeEnd >= fileLength)
                    rangeEnd = fileLength - 1;

                bytesToSend = rangeEnd - rangeStart + 1;
                if (bytesToSend < 0)
                    bytesToSend = 0;

                response += "Content-Length: " + (bytesToSend) + "\r\n";
                response += "Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + fileLength + "\r\n";
            }
        }
        else
        {   //No range requested
            if (!isVideo)
            {
                bytesToSend = fileLength;
                response += protocol + " 200 OK\r\n";
                response += "Accept-Ranges: bytes\r\n";
                response += "Content-Length: " + fileLength + "\r\n";
            }
            else
            {
                bytesToSend = 0;
                // A video requested without a Range header gets 406 and no body, since bytesToSend
                // is 0.
                response += protocol + " 406 Not Acceptable\r\n";
            }
        }

        response += mimeType;
        response += "Connection: close\r\n";
        response += "\r\n";
        try {
            // The header block goes out in one write using the platform default charset; if it
            // fails, only the output stream is closed and no body is attempted.
            socket.getOutputStream().write(response.getBytes());
        }
        catch (IOException e1)
        {
            socket.getOutputStream().close();
            return;
        }

        // HEAD stops here after the headers, as does any response whose bytesToSend is 0.
        if(method.equals("GET") && bytesToSend != 0)
        {
            ByteBuffer buffer = ByteBuffer.allocate((chunkFactor * (20)));

            // More than one buffer's worth is sent in a loop; anything smaller is sent in the
            // single read and write below.
            if(bytesToSend > buffer.limit())
            {
                // This loop runs until bytesToSend bytes, the whole range, are sent.
                long end = rangeStart + bytesToSend;
                // With a 2000-byte buffer and 5000 bytes from offset 0, the limits are 2000, 2000
                // and then min(2000, 1000) = 1000.
                while(rangeStart < end)
                {
                    ((Buffer) buffer).limit((int) Math.min(buffer.limit(), end - rangeStart));

                    if(socket.isClosed())
                    {
                        socket.getOutputStream().close();
                        return;
                    }

                    // The following write sends buffer.array() from index 0 up to the limit, so it
                    // relies on this read placing the bytes at the start of the backing array.
                    file.read(rangeStart, buffer);

                    try {
                        socket.getOutputStream().write(buffer.array(), 0, buffer.limit());
                    }
                    catch (IOException | IndexOutOfBoundsException e)
                    {
                        socket.getOutputStream().close();
                        return;
                    }

                    ((Buffer) buffer).clear();
                    // After clear the limit is back to the full capacity, so the offset moves on
                    // by a whole chunk; on the last, shorter chunk this passes end and stops the
                    // loop.
                    rangeStart += buffer.limit();

                }
            }
            else
            {
                //We only need to send a limited amount of bytes
                ((Buffer) buffer).limit((int) Math.min(buffer.limit(), bytesToSend));

                // The limit set above caps the read at bytesToSend, so one read and one write
                // carry the whole body.
                if(!socket.isClosed())
                    file.read(rangeStart, buffer);
                else
                {
                    socket.getOutputStream().close();
                    return;
                }

                try {
                    socket.getOutputStream().write(buffer.array(), 0, buffer.limit());
                }
                catch (IOException e1)
                {
                    closeSocket();
                    return;
                }
                catch (IndexOutOfBoundsException e2)
                {
                    socket.getOutputStream().close();
                    closeSocket();
                    return;
                }
            }
        }
    }

    @Override
    public void run() {
        String type;
        byte [] requestBytes = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte [] buffer = new byte [1024];

            // At end of stream read returns -1, which makes baos.write throw
            // IndexOutOfBoundsException, and the socket is closed.
            int receiveBufSize = socket.getInputStream().read(buffer);

            try {
                baos.write(buffer, 0, receiveBufSize);
            } catch (IndexOutOfBoundsException ex) {
                closeSocket();
                return;
            } catch (NullPointerException ex) {
                closeSocket();
                return;
            }

            // Reads keep going while bytes are buffered, with a 10 ms pause once they run out; the
            // loop ends when available() is still 0 after the pause.
            while (socket.getInputStream().available() > 0)
            {

                receiveBufSize = socket.getInputStream().read(buffer);

                baos.write(buffer, 0, receiveBufSize);

                if(socket.getInputStream().available() == 0)
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {}
                }
            }

            requestBytes = baos.toByteArray();

            try {

                String newLine = "\r\n\r\n";
                // The + 1 keeps the header block up to and including the first CR of the blank
                // line; with no blank line the index is -1 + 1 = 0, request becomes "", and the
                // first-line lookup below fails and closes the socket.
                int indexOfHeaderEnd = StorageUtils.indexOfBytes(requestBytes, newLine.getBytes()) + 1;

                byte [] headerBytes = new byte[indexOfHeaderEnd];

                System.arraycopy(requestBytes, 0, headerBytes, 0, headerBytes.length);

                request = new String(headerBytes, "UTF-8");
            } catch (Exception e) {
                //Malformed request; request stays null and is rejected below
            }

        } catch (IOException e)
        {
            closeSocket();
            return;
        }

        // This local shadows the field and holds only the request line, while this.request keeps
        // the whole header block.
        String request = null;

        try {
            request = this.request.substring(0, this.request.indexOf("\r\n"));
        } catch (Exception e) {
            closeSocket();
            return;
        }

        try {
            // 32 is the space character: "GET /a%20b.mp4 HTTP/1.1" gives type "GET" and, after
            // decoding, path "/a b.mp4".
            int firstSpaceIndex = request.indexOf(32);
            int lastSpaceIndex = request.lastIndexOf(32);
            type = request.substring(0, firstSpaceIndex);
            String path = URLDecoder.decode(request.substring(firstSpaceIndex + 1, lastSpaceIndex), "UTF-8");

            // Skips the request line and its CRLF, so only the header lines remain.
            headers = this.request.substring(request.length() + 2);
            HashMap<String, String> headerMap = new HashMap<String, String>();
            String[] headerList = headers.split("\r\n");
            // A line with no colon makes substring throw, and the catch at the end of run closes
            // the socket; the stray trailing CR on the last line is removed by trim.
            for (String header : headerList) {
                // Each line is split at the first ":", and the value is trimmed. Keys keep their
                // case, so only a header named exactly "Range" is used.
                headerMap.put(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
            }

            // Any method outside this list closes the socket at once.
            if (!type.equals("GET") && !type.equals("PROPFIND") && !type.equals("MKCOL") && !type.equals("DELETE") && !type.equals("MOVE") && !type.equals("COPY") && !type.equals("PUT") && !type.equals("HEAD"))
            {
                closeSocket();
                return;
            }

            // PROPFIND, MKCOL, DELETE, MOVE, COPY and PUT all fall through to closeSocket without
            // any response being written.
            if(type.equals("PROPFIND"))
            {
                //Not handled
            }
            else if(type.equals("GET") || type.equals("HEAD"))
            {
                if (multiFile)
                {
                    file = null;

                    // The path must equal "/" plus the entry name exactly, and the first match
                    // wins.
                    for (int fileIndex = 0; fileIndex < files.size(); fileIndex++)
                    {
                        if (path.equals("/" + files.get(fileIndex).getName()))
                        {
                            file = files.get(fileIndex);
                            break;
                        }
                    }

                    // file.flush() is called on the matched entry before it is sent; when nothing
                    // matches, no response is written and the socket is just closed.
                    if(file != null)
                        file.flush();

                    if(file != null)
                        sendFile(headerMap, type);
                }
                else
                {
                    // A path that does not name the fixed file gets no response before the socket
                    // is closed.
                    if (path.equals("/" + file.getName()))
                    {
                        sendFile(headerMap, type);
                    }

                }
            }
            closeSocket();

        }
        catch (IOException | RuntimeException e)
        {
            // I/O errors and runtime errors from parsing, such as a bad header line or a missing
            // space, both end in closing the socket.
            closeSocket();
        }
    }
}
