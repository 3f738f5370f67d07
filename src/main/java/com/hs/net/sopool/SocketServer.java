/*
 * Runs a TCP echo server. Each accepted connection gets its own thread, which reads a two-byte
 * header and chooses how to serve the connection. If the header matches START_SIGNAL_BYTES, a
 * SocketConnectionThread keeps the socket open and loops. Each round reads another two-byte header
 * and runs HIThread on the same thread to read one serialized object and write it back, then sends
 * the captured reply as a four-byte length followed by the bytes. Any other header goes to a
 * one-shot SocketConnectionJob that echoes one object and closes everything. Both paths
 * deserialize through MessageInputStream, which rejects every class descriptor except
 * java.util.Date.
 */
package com.hs.net.sopool;

import com.hs.net.SocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import org.apache.log4j.Logger;

public class SocketServer {
    /**
     * Shared by every connection thread and by the main loop.
     */
    static Logger logger = Logger.getLogger(SocketServer.class);

    /**
     * Compared byte for byte with the first two bytes a client sends; only an exact match selects
     * the long-lived path.
     */
    private static final byte[] START_SIGNAL_BYTES = {57,57};
    /**
     * Assigned in startServing and null before that call.
     */
    private SocketFactory soFactory;
    private int port;

    /**
     * Expects exactly one argument, the port; any other count prints usage and exits with status
     * 1, and a non-numeric port makes parseInt throw.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java TestServer <port>");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);
        SocketServer server = new SocketServer(port);
        server.startServing();
    }

    /**
     * Only stores the port; no socket is bound until startServing is called.
     */
    public SocketServer(int port) {
        this.port = port;
    }

    /**
     * Never returns normally: it loops on accept forever, and only an exception from binding or
     * accept leaves the method.
     */
    public void startServing() throws Exception {
        soFactory = new PoolableSocketFactory();
        ServerSocket serverSocket = soFactory.createServerSocket(port);


        while (true) {
            // Blocks until a client connects; the header is read on a separate thread so a slow
            // client cannot stall this loop.
            final Socket soc = serverSocket.accept();

            // 这个客户端已经与本地连接了
            logger.info("Connected from " + soc.getInetAddress());

            // 头在单独的线程里读，客户端迟迟不发头也不会挡住accept
            new Thread() {
                public void run() {
                    try {
                        // 分隔头，如果是发9的，那么需要用HIThread单独将长连接保持
                        // 读这个2字节的数字必须在new SocketConnectionThread前面，否则不能read客户端写过来的头2个字节
                        byte[] header = new byte[2];
                        InputStream is = soc.getInputStream();
                        // readFully blocks until both bytes arrive and throws EOFException if the
                        // stream ends first, which the catch below turns into closing the socket.
                        new DataInputStream(is).readFully(header, 0, 2);

                        // The two header bytes are consumed here and not passed on, so both
                        // handlers see the stream from the third byte on.
                        if( header[0] == START_SIGNAL_BYTES[0] && header[1] == START_SIGNAL_BYTES[1]){
                            // The cast needs the accepted socket to be a PoolableSocket; if it is
                            // not, the ClassCastException is caught below and the socket is
                            // closed.
                            SocketConnectionThread sc = new SocketConnectionThread((PoolableSocket)soc);

                            // 启动内部服务线程，不提前创建线程
                            sc.start();
                        }else{
                            // The one-shot path runs on yet another thread, so this header thread
                            // ends right after starting it.
                            SocketConnectionJob sj = new SocketConnectionJob(soc);
                            Thread t = new Thread(sj);
                            t.start();
                        }
                    } catch (Exception e) {
                        // Any failure while routing closes the socket; an error from close itself
                        // is ignored.
                        e.printStackTrace();
                        try {
                            soc.close();
                        } catch (Exception ce) {
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 消息只能是字符串或java.util.Date(字符串不经过resolveClass)，其他类一律不反序列化
     */
    static class MessageInputStream extends ObjectInputStream {
        /**
         * The ObjectInputStream constructor reads the serialization stream header, so construction
         * blocks until the peer's ObjectOutputStream header arrives.
         */
        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Called once for each class descriptor in the stream; Strings carry no descriptor and
         * pass without a check, while any other class, such as an Integer, throws
         * InvalidClassException out of readObject.
         */
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!Date.class.getName().equals(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "Not a message class");
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * 与客户端的一次性连接用这个处理，一次性线程
     */
    class SocketConnectionJob implements Runnable {
        private Socket soc;
        private boolean canContinue = true;

        public SocketConnectionJob(Socket soc) {
            this.soc = soc;
        }

        /**
         * Builds the input and output stream chains, reads one object, writes it back and then
         * tears the connection down.
         */
        public void run() {
            InputStream is = null;
            BufferedInputStream bis = null;
            DataInputStream dis = null;

            ObjectInputStream ois = null;

            OutputStream os = null;
            BufferedOutputStream bos = null;
            DataOutputStream dos = null;
            ObjectOutputStream oos = null;

            try {
                is = soc.getInputStream();
                bis = new BufferedInputStream(is);
                dis = new DataInputStream(bis);

                os = soc.getOutputStream();
                bos = new BufferedOutputStream(os);
                dos = new DataOutputStream(bos);

                // The stream header and the object are read through the buffered data stream,
                // starting just after the two routing bytes.
                ois = new MessageInputStream(dis);
                Object msg = ois.readObject();
                logger.info(msg);

                //将发的消息原样返回
                oos = new ObjectOutputStream(dos);
                // Writes through dos, bos and os; the flush pushes the buffered bytes to the
                // socket before close.
                oos.writeObject(msg);
                oos.flush();
                oos.close();

            } catch (SocketException e) {
                //客户端关闭socket导致
                this.canContinue = false;

                // A SocketException is logged as a client disconnect; other exceptions only print
                // a stack trace.
                logger.error("Client peer disconnect socket...");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Both directions are shut down before the streams close; each step swallows
                    // its own error so one failure does not skip the rest.
                    soc.shutdownOutput();
                } catch (Exception e) {
                }
                try {
                    soc.shutdownInput();
                } catch (Exception e) {
                }


                // Wrappers close from outermost to innermost on each side, and the socket closes
                // last.
                if(null != dos) {
                    try {
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                if(null != bos) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
                if(null != os) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }

                if(null != dis) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                if(null != bis) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                }
                if(null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }

                try {
                    soc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Serves exactly one request on a socket and an input stream supplied by the caller; it is run
     * directly, not started as a thread.
     */
    class HIThread implements  Runnable{
        private Socket soc;
        private InputStream is;
        private OutputStream os;

        /**
         * The input stream is shared with the caller; if getOutputStream fails, the error is
         * swallowed and os stays null.
         */
        public HIThread(Socket soc, InputStream is) {
            this.soc = soc;
            this.is = is;

            try {
                this.os = soc.getOutputStream();
            } catch (Exception e) {
            }
        }

        public void run() {
            ObjectInputStream ois = null;
            ObjectOutputStream oos = null;
            try{
                // A new MessageInputStream is made per call, so each request must begin with its
                // own serialization stream header.
                ois = new MessageInputStream(is);
                Object msg = ois.readObject();
                logger.info(msg);

                // The reply goes straight to the socket's output stream, not through the caller's
                // buffered DataOutputStream.
                oos = new ObjectOutputStream(os);
                oos.writeObject(msg);
                oos.flush();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                // Runs after every request, including each one served from SocketConnectionThread;
                // every step ignores its own error.
                try {
                    soc.shutdownOutput();
                } catch (Exception e) {
                }
                try {
                    soc.shutdownInput();
                } catch (Exception e) {
                }

                if(null != ois) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                }
                if(null != oos ) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                }

                try {
                    soc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Serves a sequence of requests over one PoolableSocket, framing each reply with a length
     * prefix.
     */
    class SocketConnectionThread extends Thread{
        private PoolableSocket soc;
        private boolean canContinue = true;

        public SocketConnectionThread(PoolableSocket soc) {
            this.soc = soc;

            // Set before any request is served, so it is already in effect for every close call
            // made while this thread runs, including those inside HIThread.
            this.soc.setRealCloseMode(false);
        }

        public void run() {
            InputStream is = null;
            PooledBufferedInputStream bis = null;
            DataInputStream dis = null;
            ObjectInputStream ois = null;
            OutputStream os = null;
            BufferedOutputStream bos = null;
            DataOutputStream dos = null;
            ObjectOutputStream oos = null;

            try {
                is = soc.getInputStream();
                bis = new PooledBufferedInputStream(is);
                dis = new DataInputStream(bis);

                os = soc.getOutputStream();
                bos = new BufferedOutputStream(os);
                dos = new DataOutputStream(bos);

                while(canContinue){
                    // Each round starts with a two-byte header that is read and discarded without
                    // checking its value.
                    byte[] header = new byte[2];
                    dis.readFully(header, 0, 2);

                    logger.debug("will run HIThread...");
                    //开始处理
                    soc.setUseOutBuffer(true);
                    // Clearing before HIThread runs means outBytes below holds only this round's
                    // reply.
                    soc.clearOutBufferBytes();

                    HIThread h = new HIThread(soc, dis);
                    // run is called directly, so this thread waits until the reply has been
                    // written.
                    h.run();

                    soc.setUseOutBuffer(false);
                    logger.debug("will flushOutBufferBytes...");

                    // Taken after the buffer mode is switched off, so it returns the bytes
                    // HIThread wrote during this round.
                    byte[] outBytes = soc.flushOutBufferBytes();

                    //writeInt 和readInt是成对出现的,4个字节
                    logger.debug("will write length: " + outBytes.length);

                    // writeInt sends four big-endian bytes: a 120-byte reply is framed as 00 00 00
                    // 78 followed by the 120 bytes, 124 bytes in total.
                    dos.writeInt(outBytes.length);

                    logger.debug("will wirte bytes body...");

                    dos.write(outBytes, 0, outBytes.length);

                    logger.debug("will flush");
                    //每一次都要清空缓冲区
                    dos.flush();
                }

            } catch (SocketException e) {
                //客户端关闭socket导致
                this.canContinue = false;

                // The loop has no other exit, so a SocketException or any other exception is what
                // ends this connection.
                logger.error("Client peer disconnect socket...");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Same teardown order as the one-shot job: shut down both directions, close
                // wrappers from outer to inner, then close the socket.
                try {
                    soc.shutdownOutput();
                } catch (Exception e) {
                }
                try {
                    soc.shutdownInput();
                } catch (Exception e) {
                }

                if(null != dos) {
                    try {
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                if(null != bos) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
                if(null != os) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }

                if(null != dis) {
                    try {
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                if(null != bis) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                }
                if(null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }

                try {
                    soc.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
