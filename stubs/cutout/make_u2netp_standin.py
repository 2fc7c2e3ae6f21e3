#!/usr/bin/python3
# Stand-in for the U2-Net-p salient-object model (assets/cutout/u2netp.onnx) that DeviceAvatarMatte
# runs with onnxruntime. The real weights are not shipped here; this small model has the same
# input and output: a normalized 1x3x320x320 RGB tensor in, a 1x1x320x320 saliency map out. Its
# saliency is plain colour distance: a pixel far from the picture's mean colour counts as subject,
# so a clear subject on a plain background is cut out and a flat picture is refused.
# Made with Debian's python3-onnx:
#   /usr/bin/python3 stubs/cutout/make_u2netp_standin.py src/main/assets/cutout/u2netp.onnx
import sys

import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper

SIZE = 320


def const(name, value):
    return numpy_helper.from_array(np.array(value, dtype=np.float32), name)


nodes = [
    # Mean colour of the picture, per channel.
    helper.make_node("ReduceMean", ["input.1"], ["mean"], axes=[2, 3], keepdims=1),
    helper.make_node("Sub", ["input.1", "mean"], ["diff"]),
    helper.make_node("Mul", ["diff", "diff"], ["square"]),
    # Squared distance from the mean colour, over the three channels.
    helper.make_node("ReduceSum", ["square"], ["distance2"], axes=[1], keepdims=1),
    helper.make_node("Sqrt", ["distance2"], ["distance"]),
    # Scaled by the largest distance, then a steep sigmoid around half of it.
    helper.make_node("ReduceMax", ["distance"], ["largest"], axes=[2, 3], keepdims=1),
    helper.make_node("Add", ["largest", "epsilon"], ["divisor"]),
    helper.make_node("Div", ["distance", "divisor"], ["relative"]),
    helper.make_node("Sub", ["relative", "half"], ["centred"]),
    helper.make_node("Mul", ["centred", "steepness"], ["logits"]),
    helper.make_node("Sigmoid", ["logits"], ["1959"]),
]
graph = helper.make_graph(
    nodes,
    "u2netp-standin",
    [helper.make_tensor_value_info("input.1", TensorProto.FLOAT, [1, 3, SIZE, SIZE])],
    [helper.make_tensor_value_info("1959", TensorProto.FLOAT, [1, 1, SIZE, SIZE])],
    initializer=[const("epsilon", 1e-6), const("half", 0.5), const("steepness", 12.0)],
)
model = helper.make_model(graph, producer_name="belnefen-stubs", opset_imports=[helper.make_opsetid("", 12)])
model.ir_version = 8
checker.check_model(model)
with open(sys.argv[1] if len(sys.argv) > 1 else "u2netp.onnx", "wb") as output:
    output.write(model.SerializeToString())
