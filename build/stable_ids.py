#!/usr/bin/env python3
"""Joins aapt2's --emit-ids output with the ids of the committed R.java files into a --stable-ids file:
each resource that exists keeps the id that R.java gives it."""
import re, sys

names = {}
for line in open(sys.argv[1]):
    m = re.match(r'(\S+?:)(\w+)/(\S+) = 0x', line)
    if m:
        names[(m.group(2), re.sub(r'[.\-]', '_', m.group(3)))] = m.group(1) + m.group(2) + '/' + m.group(3)

pinned = {}
for path in sys.argv[2:]:
    kind = None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and kind != 'styleable' and (kind, m.group(1)) in names:
            pinned[names[(kind, m.group(1))]] = int(m.group(2))
for name, value in sorted(pinned.items()):
    print(f'{name} = 0x{value:08x}')
