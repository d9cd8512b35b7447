/* The FM chip, as fmrds.c reaches it. Frequencies are in kHz. */
#ifndef FMDEV_H
#define FMDEV_H

int fmdev_open(void);		/* 1 when the chip opened */
int fmdev_close(void);		/* 1 when the chip closed */
int fmdev_tune(int khz);	/* 1 when a station is received there */
int fmdev_volume(int volume);
int fmdev_emphasis(int us);
int fmdev_read_group(unsigned char group[8]);	/* 1 when an RDS group was read */

#endif
