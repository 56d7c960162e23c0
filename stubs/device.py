#!/usr/bin/env python3
"""Stand-in for the microcontroller at the far end of the USB cable; not the device's firmware.

It makes a pseudo-terminal and links its far end at a port name (default /dev/ttyUSB0) that the
sketch's port list finds, and removes the link when it ends. It keeps, per channel 0..2, lower
limit, value and upper limit, and the channel chosen by ST<n>. Each command it receives is printed
on standard output, one a line.

    python3 stubs/device.py [link-name]
"""
import os
import signal
import sys
import tty

DEFAULTS = {"L": [600, -255, -255], "V": [1500, 0, 0], "U": [2400, 255, 255]}


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB0"
    master, slave = os.openpty()
    tty.setraw(slave)  # the far end is held open too, so the near end reads on between sessions
    if os.path.islink(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    state = {k: list(v) for k, v in DEFAULTS.items()}
    channel = 0
    pending = ""
    try:
        while True:
            pending += os.read(master, 256).decode("latin-1")
            while pending:
                end = 0 if pending[0] == "!" else pending.find(".")
                if end < 0:
                    break
                command, pending = pending[:end + 1], pending[end + 1:]
                print(command, flush=True)
                name, arg = command[:2], command[2:-1]
                if command == "!":
                    state = {k: list(v) for k, v in DEFAULTS.items()}
                elif name == "ST" and arg in ("0", "1", "2"):
                    channel = int(arg)
                elif name in ("SV", "SL", "SU") and arg.lstrip("-").isdigit():
                    state[name[1]][channel] = int(arg)
                elif name == "SE":
                    reply = "".join("#%s.%s,\r\n" % (tag, ",".join(map(str, state[key])))
                                    for tag, key in (("L", "L"), ("R", "V"), ("U", "U")))
                    os.write(master, reply.encode())
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
