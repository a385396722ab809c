"""Shared writers for the resource programs: big-endian values as java.io.DataOutputStream
writes them, and plain one-colour PNG placeholders."""
import os
import struct
import zlib

RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Collects bytes in DataOutputStream's formats."""

    def __init__(self):
        self.data = bytearray()

    def byte(self, v):
        self.data += struct.pack(">b", v)
        return self

    def boolean(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.data += struct.pack(">h", v)
        return self

    def int(self, v):
        self.data += struct.pack(">i", v)
        return self

    def utf(self, s):
        # Modified UTF-8 equals UTF-8 for the characters used here (no NUL, no surrogates).
        raw = s.encode("utf-8")
        self.short(len(raw))
        self.data += raw
        return self

    def shorts(self, values):
        """A short count, then the values."""
        self.short(len(values))
        for v in values:
            self.short(v)
        return self

    def ints(self, values):
        self.short(len(values))
        for v in values:
            self.int(v)
        return self

    def utfs(self, values):
        self.short(len(values))
        for v in values:
            self.utf(v)
        return self

    def save(self, name):
        with open(os.path.join(RESOURCES, name), "wb") as f:
            f.write(bytes(self.data))


def png(name, width, height, rgb):
    """Writes a one-colour PNG placeholder of the given size."""
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    data += chunk(b"IDAT", raw) + chunk(b"IEND", b"")
    with open(os.path.join(RESOURCES, name), "wb") as f:
        f.write(data)
