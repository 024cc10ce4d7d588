#!/usr/bin/env python3
"""Prints the source files (relative to src/main/java or stubs) that compile together with all they use.
Run from a project root after `mvn -q compile` (so target/classes holds the AAR classes and R is generated)."""
import subprocess, re, os, sys
subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/whole-cp.txt'], capture_output=True)
cp = open('target/whole-cp.txt').read().strip() if os.path.exists('target/whole-cp.txt') else ''
roots = ['src/main/java', 'stubs', 'target/generated-sources/r']
files = set()
for r in roots:
    for d, _, fs in os.walk(r):
        for f in fs:
            if f.endswith('.java'): files.add(os.path.join(d, f))
out = 'target/buildable-out'
subprocess.run(['rm', '-rf', 'target/classes-aar'])
if True:
    subprocess.run(['sh', '-c', 'mkdir -p target/classes-aar; for a in target/aars/*.aar; do unzip -qo -p "$a" classes.jar > target/aar1.jar && unzip -qo target/aar1.jar -x "META-INF/*" -d target/classes-aar; done'])
while True:
    subprocess.run(['rm', '-rf', out]); os.makedirs(out)
    open('target/buildable-srcs.txt', 'w').write('\n'.join(sorted(files)) + '\n')
    p = subprocess.run(['javac', '-J-Xmx4g', '-d', out, '-cp', cp + ':target/classes-aar', '-implicit:none', '-sourcepath', '',
                        '-encoding', 'UTF-8', '-nowarn', '-Xmaxerrs', '10000000', '-XDshould-stop.ifError=FLOW',
                        '@target/buildable-srcs.txt'], capture_output=True, text=True)
    bad = set(m.group(1) for m in re.finditer(r'^(\S+\.java):\d+: error', p.stderr, re.M))
    bad &= files
    if not bad: break
    files -= bad
    print('dropped', len(bad), 'left', len(files), file=sys.stderr)
for f in sorted(files): print(f)
