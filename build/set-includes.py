#!/usr/bin/env python3
"""Writes the given file list (stdin, paths under src/main/java, stubs or target/generated-sources/r) into pom.xml's <includes>."""
import sys, re
fs = ['androidx/**/R.java'] + sorted(set(re.sub(r'^(src/main/java|stubs|target/generated-sources/r)/', '', l.strip()) for l in sys.stdin if l.strip()))
p = 'pom.xml'; s = open(p).read()
body = ''.join('            <include>%s</include>\n' % f for f in fs)
s = re.sub(r'(<includes>\n).*?(          </includes>)', lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
open(p, 'w').write(s)
print(len(fs), 'files in the build')
