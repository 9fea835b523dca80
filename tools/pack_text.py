"""Resources of the data pack: text (see packdata.py)."""
from packdata import png, plte, midi


def build(data_dir, resources):
    pass
