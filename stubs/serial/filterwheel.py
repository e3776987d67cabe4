#!/usr/bin/env python3
# Stand-in for a serial filter wheel (a device, not rebuilt: a plain stand-in). It sits on the far
# end of a socat pty pair, reads the commands of each serial wheel type the program offers
# (Homeyer, SBIG CFW8, SBIG CFW10, DFM, TrueTech, Xagyl), prints the slot (0-based, as the program
# counts) it was told to move to, and answers the Xagyl position query.
#
#   socat pty,raw,echo=0,link=/dev/ttyUSB7 pty,raw,echo=0,link=/tmp/wheel &
#   python3 stubs/serial/filterwheel.py /tmp/wheel /dev/ttyUSB7
#
# The first argument is the device's end of the pair. The second, optional, is the program's end:
# Homeyer and CFW8 tell a slot by byte and baud rate together, and the baud rate the program set
# is read from that end's terminal settings (it does not travel through socat).
import fcntl
import os
import struct
import sys
import time

TCGETS2 = 0x802C542A
# Homeyer / CFW8: (byte, baud rate) -> slot
HOMEYER = {(0xF0, 9600): 0, (0xF8, 4800): 1, (0x80, 7200): 2, (0xF0, 3600): 3, (0xF8, 2400): 4, (0xC0, 3600): 5}


def log(s):
	print(time.strftime('%H:%M:%S ') + s, flush=True)


def baudrate(fd):
	if fd is None:
		return None
	# struct termios2: 4 flags, c_line, c_cc[19], c_ispeed, c_ospeed
	return struct.unpack('4IB19s2I', fcntl.ioctl(fd, TCGETS2, bytes(44)))[7]


def main():
	dev = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
	# Kept open for the baud rate only, never read from.
	near = os.open(sys.argv[2], os.O_RDONLY | os.O_NOCTTY | os.O_NONBLOCK) if len(sys.argv) > 2 else None
	pending = b''
	slot = 0
	last = (None, 0)
	log('filter wheel ready on ' + sys.argv[1])
	while True:
		pending += os.read(dev, 64)
		while pending:
			b = pending[0]
			if b == 0xA5:
				# CFW10: A5 03 11 pos 00 sum; TrueTech: A5 01 pos sum (pos counted from 1)
				n = 6 if pending[1:2] == b'\x03' else 4
				if len(pending) < 2 or len(pending) < n:
					break
				cmd, pending = pending[:n], pending[n:]
				name = 'CFW10' if n == 6 else 'TrueTech'
				pos = cmd[3] if n == 6 else cmd[2]
				if (n == 6 and cmd[2] != 0x11) or sum(cmd[:-1]) & 0xFF != cmd[-1]:
					log('%s: bad command %s' % (name, cmd.hex(' ')))
				else:
					slot = pos - 1
					log('%s: move to slot %d (%s)' % (name, slot, cmd.hex(' ')))
			elif b == ord('g') or b == ord('i'):
				# Xagyl: g<n> moves to position n (counted from 1); i2 asks for the position
				if len(pending) < 2:
					break
				cmd, pending = pending[:2], pending[2:]
				if cmd == b'i2':
					os.write(dev, b'P%d' % (slot + 1))
					log('Xagyl: position asked, answered P%d' % (slot + 1))
				elif cmd[:1] == b'g' and cmd[1:].isdigit():
					slot = cmd[1] - ord('1')
					log('Xagyl: move to slot %d (%s)' % (slot, cmd.decode()))
				else:
					log('Xagyl: unknown command %r' % cmd)
			elif ord('1') <= b <= ord('8'):
				# DFM: one byte '1'..'8' at 1200 baud
				pending = pending[1:]
				slot = b - ord('1')
				log('DFM: move to slot %d (%s)' % (slot, chr(b)))
			elif b in (0xF0, 0xF8, 0x80, 0xC0):
				# Homeyer / CFW8: one byte, sent again in bursts; a repeat within a short time is
				# the same move
				pending = pending[1:]
				baud = baudrate(near)
				now = time.time()
				if last[0] != (b, baud) or now - last[1] > 0.5:
					if (b, baud) in HOMEYER:
						slot = HOMEYER[(b, baud)]
						log('Homeyer/CFW8: move to slot %d (0x%02X at %d baud)' % (slot, b, baud))
					else:
						log('Homeyer/CFW8: byte 0x%02X at %s baud' % (b, baud))
				last = ((b, baud), now)
			else:
				pending = pending[1:]
				log('unknown byte 0x%02X' % b)


if __name__ == '__main__':
	main()
