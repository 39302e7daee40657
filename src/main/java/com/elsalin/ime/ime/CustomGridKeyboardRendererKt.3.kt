package com.elsalin.ime.ime
