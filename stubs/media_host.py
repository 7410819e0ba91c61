#!/usr/bin/env python3
"""Stand-in for the app's media host, which is not part of this app: serves on localhost the
remote tracks the screens' playlists name (generated tones), a remote M3U playlist, an endless
live stream and that stream's SHOUTcast v1 status page (/7.html).

    python3 stubs/media_host.py [port]      (default 8080)
"""
import math
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000


def wav(seconds, hz, endless=False):
    """8-bit mono WAV of a tone; an endless one claims the largest size."""
    frames = bytes(int(128 + 60 * math.sin(2 * math.pi * hz * t / RATE)) for t in range(RATE * seconds))
    size = 0x7ffffff0 if endless else len(frames)
    header = b'RIFF' + struct.pack('<I', size + 36) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE, 1, 8)
    return header + b'data' + struct.pack('<I', size), frames


class Host(BaseHTTPRequestHandler):
    listeners = 0

    def send(self, body, mime):
        self.send_response(200)
        self.send_header('Content-Type', mime)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split('?')[0]
        base = 'http://%s' % self.headers.get('Host', 'localhost')
        if path.startswith('/tracks/track') and path.endswith('.wav'):
            header, frames = wav(3, 300 + 40 * int(path[len('/tracks/track'):-4] or 0))
            self.send(header + frames, 'audio/wav')
        elif path == '/playlist.m3u':
            body = '#EXTM3U\n#EXTINF:3,Remote track 5\n%s/tracks/track5.wav\n#EXTINF:3,Remote track 6\n%s/tracks/track6.wav\n' % (base, base)
            self.send(body.encode(), 'audio/x-mpegurl')
        elif path == '/7.html':
            # currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
            body = '<html><body>%d,1,%d,100,%d,64,Tone on the stand-in host</body></html>' % (Host.listeners, Host.listeners, Host.listeners)
            self.send(body.encode(), 'text/html')
        elif path == '/live':
            Host.listeners += 1
            try:
                header, frames = wav(1, 440, endless=True)
                self.send_response(200)
                self.send_header('Content-Type', 'audio/wav')
                self.end_headers()
                self.wfile.write(header)
                while True:
                    self.wfile.write(frames)
                    time.sleep(1)
            except OSError:
                pass
            finally:
                Host.listeners -= 1
        else:
            self.send_error(404)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('media host on http://localhost:%d' % port)
    ThreadingHTTPServer(('localhost', port), Host).serve_forever()
