/*
 * Accepts connections on a server socket in a loop and starts a ClientHandler thread for each one.
 * When joinThreads is set, it waits for each handler to finish before accepting again. shutdown
 * closes the server socket, which makes accept throw and ends the loop.
 */
package app.server;

import app.disk.volume.FsEntry;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ConnectionAcceptor extends Thread {

  private ServerSocket serverSocket = null;
  private boolean joinHandlers = false;
  private FsEntry file = null;
  private int chunkFactor = 0;
  private ArrayList<FsEntry> files = null;

  public ConnectionAcceptor(ServerSocket servSocket, FsEntry file, int chunkFactor, ArrayList<FsEntry> files, boolean joinThreads)
  {
    serverSocket = servSocket;
    this.file = file;
    this.chunkFactor = chunkFactor;
    this.files = files;
    this.joinHandlers = joinThreads;
  }

  public void shutdown()
  {
    try{
      serverSocket.close();
    }catch(Exception e){}
  }

  @Override
  public void run()
  {
    while(true)
    {
        try
        {
            Socket socket = serverSocket.accept();

            // joinHandlers is also passed on as the handler's multiFile flag, so it selects both
            // lookup by name and one-at-a-time handling.
            Thread handler = new ClientHandler(socket, file, chunkFactor, files, joinHandlers);
            handler.start();

            synchronized (this) {
                if (joinHandlers)
                    handler.join();
            }
        }catch(Exception e)
        {
            break;
        }
    }
  }
}
