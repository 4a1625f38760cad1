#!/usr/bin/env python3
"""Makes the replacement server's chapter audio and the app's timing data from a Bible database.

usage: make_sample_audio.py BIBLE.db CODE
Each chapter of BIBLE.db (table verses: book_id, chapter_id, verse_id, content) is read aloud,
verse by verse, by espeak-ng and encoded by lame (apt-get install espeak-ng lame) into
stubs/server-data/bible/audio/CODE/<book>_<chapter>.mp3; the verses' start and end seconds go to
src/main/assets/audio/timing_CODE_CODE.json ({"book_chapter": [[verse, start, end], ...]}), each
verse lasting until the next one starts.
"""
import json, os, sqlite3, subprocess, sys, tempfile, wave

db, code = sys.argv[1:3]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
audio_dir = os.path.join(root, "stubs", "server-data", "bible", "audio", code)
timing_file = os.path.join(root, "src", "main", "assets", "audio", "timing_%s_%s.json" % (code, code))
os.makedirs(audio_dir, exist_ok=True)
os.makedirs(os.path.dirname(timing_file), exist_ok=True)

chapters = {}
for book, chapter, verse, content in sqlite3.connect(db).execute(
        "select book_id, chapter_id, verse_id, content from verses order by book_id, chapter_id, verse_id"):
    chapters.setdefault((book, chapter), []).append((verse, content))

timing = {}
with tempfile.TemporaryDirectory() as tmp:
    for (book, chapter), verses in chapters.items():
        frames, starts, rate = b"", [], None
        for verse, content in verses:
            part = os.path.join(tmp, "verse.wav")
            subprocess.run(["espeak-ng", "-v", "en-us", "-s", "150", "-w", part, content], check=True)
            with wave.open(part) as w:
                rate, width = w.getframerate(), w.getsampwidth()
                starts.append(len(frames) // width / rate)
                frames += w.readframes(w.getnframes()) + b"\0" * width * int(rate * 0.4)
        total = len(frames) // width / rate
        chapter_wav = os.path.join(tmp, "chapter.wav")
        with wave.open(chapter_wav, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(width)
            w.setframerate(rate)
            w.writeframes(frames)
        mp3 = os.path.join(audio_dir, "%d_%d.mp3" % (book, chapter))
        subprocess.run(["lame", "--quiet", "-m", "m", "--resample", "16", "-b", "16", chapter_wav, mp3], check=True)
        ends = starts[1:] + [total]
        timing["%d_%d" % (book, chapter)] = [[v, round(s, 2), round(e, 2)]
                                             for (v, _), s, e in zip(verses, starts, ends)]

with open(timing_file, "w") as f:
    f.write("{\n" + ",\n".join(" %s: %s" % (json.dumps(k), json.dumps(v)) for k, v in timing.items()) + "\n}\n")
